package bratania.android.wls;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import bratania.android.res.intents.ServiceBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Permissions;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A {@link Service} that runs its commands ({@link CommandHandler}s) off the main thread, holding a partial wake lock
 * while any of them runs (when {@link Manifest.permission#WAKE_LOCK} is granted), and stops itself once its last
 * command ends.
 * <p>
 * Clients register {@link IWakeLockServiceEventListener}s through the {@link EventListenersBinder} that
 * {@link #onBind(Intent)} returns; they hear {@link #STATE_RUNNING} and {@link #STATE_IDLE}, and the messages of
 * {@link #sendMsg(int)}.
 */
@Permissions(names = Manifest.permission.WAKE_LOCK)
public abstract class WakeLockService extends Service {

    private static final String CLASSNAME = WakeLockService.class.getName();

    /**
     * State: no command is running.
     */
    public static final int STATE_IDLE = 0;

    /**
     * State: commands are running.
     */
    public static final int STATE_RUNNING = 1;

    /**
     * Guards itself and wakeLock: both are only read or changed while holding this set's lock.
     */
    private final Set<CommandHandler> runningCommands = new HashSet<CommandHandler>();
    private final RemoteCallbackList<IWakeLockServiceEventListener> eventListeners =
            new RemoteCallbackList<IWakeLockServiceEventListener>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new EventListenersBinder();
    @Nullable
    private PowerManager.WakeLock wakeLock;

    /**
     * The binder that {@link #onBind(Intent)} returns: it registers the service's event listeners.
     */
    public class EventListenersBinder extends Binder {

        public void registerEventListener(@NonNull IWakeLockServiceEventListener listener) {
            eventListeners.register(listener);
        }
    }

    /**
     * Acquires a partial wake lock, which is released after the timeout.
     *
     * @param context the context.
     * @param tag     the wake lock's tag.
     * @param timeout the timeout, in milliseconds.
     * @return the wake lock.
     */
    @NonNull
    public static PowerManager.WakeLock acquirePartialWakeLock(@NonNull Context context, @NonNull String tag,
                                                               long timeout) {
        // acquire(timeout) lets the system release the lock when the timeout ends; the caller may
        // release it sooner.
        final PowerManager.WakeLock result = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        result.acquire(timeout);
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * There is nothing to run for a {@code null} intent or an unknown action: the service stops when no command is
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A command added since the last start keeps the service alive; its own end calls
        // stopSelf. stopSelf(startId) does nothing if a newer start has arrived since.
        synchronized (runningCommands) {
            if (runningCommands.isEmpty())
                stopSelf(startId);
        }
        // The service is not restarted after being killed unless start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts commands still running; kill unregisters every listener so no
        // callback outlives the service.
        executor.shutdownNow();
        eventListeners.kill();
        super.onDestroy();
    }

    /**
     * Runs the command off the main thread.
     */
    protected void executeCommand(@NonNull final CommandHandler handler) {
        synchronized (runningCommands) {
            // Only the first of overlapping commands takes the wake lock and reports
            // STATE_RUNNING.
            if (runningCommands.isEmpty()) {
                // Without WAKE_LOCK the commands still run, but wakeLock stays null and the
                // finally block skips the release.
                if (checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                    wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Wls.TAG);
                    // This lock has no timeout, so it is held until the last command's finally
                    // block releases it.
                    wakeLock.acquire();
                }
                notifyStateChanged(STATE_RUNNING);
            }
            // The command is added before it is handed to the executor, so a start arriving
            // meanwhile sees a non-empty set and does not stop the service.
            runningCommands.add(handler);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.run();
                } finally {
                    synchronized (runningCommands) {
                        runningCommands.remove(handler);
                        if (runningCommands.isEmpty()) {
                            if (wakeLock != null) {
                                wakeLock.release();
                                wakeLock = null;
                            }
                            // STATE_IDLE goes out before stopSelf, while listeners are still
                            // registered.
                            notifyStateChanged(STATE_IDLE);
                            // Stops only if this command's start ID is the latest one; otherwise a
                            // later start keeps the service running.
                            stopSelf(handler.getStartId());
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the runnable to the main thread.
     */
    protected void postToUiThread(@NonNull Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * Sends the post pending intents of the intent.
     *
     * @see bratania.android.res.intents.IntentBuilder#sendPostPendingIntents(Intent)
     */
    protected boolean sendPostPendingIntents(@NonNull Intent intent) {
        return bratania.android.res.intents.IntentBuilder.sendPostPendingIntents(intent);
    }

    @NonNull
    public Context getContext() {
        return this;
    }

    /**
     * Sends a {@link Message} with {@code what} to every registered listener.
     */
    protected void sendMsg(int what) {
        // RemoteCallbackList allows only one broadcast at a time, so both broadcasts lock on the
        // list to keep them from overlapping.
        synchronized (eventListeners) {
            for (int i = eventListeners.beginBroadcast() - 1; i >= 0; i--)
                try {
                    // Each listener gets its own Message; one failing listener is logged and the
                    // rest still hear it.
                    eventListeners.getBroadcastItem(i).onMessage(Message.obtain(null, what));
                } catch (RemoteException e) {
                    Log.e(Wls.TAG, CLASSNAME + "#sendMsg() >> " + e.getMessage(), e);
                }
            eventListeners.finishBroadcast();
        }
    }

    private void notifyStateChanged(int newState) {
        synchronized (eventListeners) {
            for (int i = eventListeners.beginBroadcast() - 1; i >= 0; i--)
                try {
                    eventListeners.getBroadcastItem(i).onStateChanged(newState);
                } catch (RemoteException e) {
                    Log.e(Wls.TAG, CLASSNAME + "#notifyStateChanged() >> " + e.getMessage(), e);
                }
            eventListeners.finishBroadcast();
        }
    }

    /**
     * Builds the intents that start a {@link WakeLockService}.
     */
    public static class IntentBuilder extends ServiceBuilder {

        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Service> cls,
                             @Nullable String action, @Nullable Uri data) {
            // An explicit intent naming cls, with the optional action and data.
            super(context, new Intent(action, data, context, cls));
        }
    }
}
