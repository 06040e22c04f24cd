/*
 * Keeps a manager and listener from construction and, when run by whatever thread or handler
 * receives it, passes both unchanged to the static CustomSignalManager.runSync; the fields are
 * final, so the pair cannot change between posting and running.
 */
package app.history;

import com.zenmevik.CustomSignalManager;

/**
 * A Runnable that starts CustomSignalManager.runSync for the stored manager and listener.
 */
public final class DelayedNotifyTask implements Runnable {
    public final CustomSignalManager manager;
    public final CustomSignalManager.SyncListener listener;

    public DelayedNotifyTask(CustomSignalManager manager, CustomSignalManager.SyncListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        CustomSignalManager.runSync(manager, listener);
    }
}
