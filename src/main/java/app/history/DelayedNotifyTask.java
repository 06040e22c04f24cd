package app.history;

import com.zenmevik.CustomSignalManager;

/**
 * A Runnable that starts CustomSignalManager.runSync for the stored manager with a null listener.
 */
public final class DelayedNotifyTask implements Runnable {
    public final CustomSignalManager manager;

    /**
     * The listener argument is accepted but not stored.
     */
    public DelayedNotifyTask(CustomSignalManager manager, CustomSignalManager.SyncListener listener) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        CustomSignalManager.runSync(manager, null);
    }
}
