package app.history;

import com.zenmevik.CustomSignalManager;

public final class DeferredCallTask implements Runnable {
    public final boolean synced;
    public final int code;

    /**
     * Keeps the result values to hand to notifySyncResult when run. The listener is not kept.
     */
    public DeferredCallTask(CustomSignalManager.SyncListener listener, boolean synced, int code) {
        this.synced = synced;
        this.code = code;
    }

    @Override
    public final void run() {
        // The result is reported with a null listener.
        CustomSignalManager.notifySyncResult(null, synced, code);
    }
}
