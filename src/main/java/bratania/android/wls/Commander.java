package bratania.android.wls;

import bratania.android.res.Ids;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An asynchronous command which can be executed in another thread.
 * <p/>
 * Use this class as the super type when you want a simple command to run in other thread.
 */
public abstract class Commander implements Runnable {

    /**
     * Each instance gets its id from Ids.newUid() when it is created.
     */
    public final int id = Ids.newUid();

    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    protected boolean isInterrupted() {
        // This checks the thread running the call, not a thread owned by this commander.
        return Thread.currentThread().isInterrupted();
    }

    protected void interrupt() {
        Thread.currentThread().interrupt();
    }

    /**
     * Cancels this {@linkplain Commander commander}. {@linkplain #isCancelled isCancelled()} will return
     * {@code true}.
     */
    public void cancel() {
        // This only sets a flag; run() implementations must poll isCancelled() themselves to stop.
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

}
