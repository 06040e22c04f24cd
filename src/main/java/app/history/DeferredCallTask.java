package app.history;

import com.zenmevik.CustomSignalManager;

public final class DeferredCallTask implements Runnable {
    public final CustomSignalManager.SyncListener listener;
    public final boolean synced;
    public final int code;

    /**
     * Keeps the listener and the result values to hand to notifySyncResult when run.
     */
    public DeferredCallTask(CustomSignalManager.SyncListener listener, boolean synced, int code) {
        this.listener = listener;
        this.synced = synced;
        this.code = code;
    }

    @Override
    public final void run() {
        CustomSignalManager.notifySyncResult(listener, synced, code);
    }
}
