package bratania.android.wls;

import android.content.Intent;

import bratania.android.res.intents.IntentBuilder;
import bratania.android.underdogs.NonNull;

/**
 * This is the super type for all command handler classes.
 * <p/>
 * Implement this class when you want to delegate work in {@link android.app.Service#onStartCommand(Intent, int, int)
 * Service.onStartCommand(Intent, int, int)} to other thread.
 */
public abstract class CommandHandler extends Commander {

    @NonNull
    private final Intent intent;
    private final int    flags;
    private final int    startId;

    /**
     * Constructor
     *
     * @param intent  the intent which is handled by the current {@link android.app.Service Service}.
     * @param flags   arguments from {@link android.app.Service#onStartCommand(Intent, int, int)
     *                onStartCommand(Intent, int, int)}.
     * @param startId arguments from {@link android.app.Service#onStartCommand(Intent, int, int) onStartCommand(Intent,
     *                int, int)}.
     */
    public CommandHandler(@NonNull Intent intent, int flags, int startId) {
        this.intent = intent;
        this.flags = flags;
        this.startId = startId;
    }

    /**
     * Constructor
     *
     * @param intent the intent which is handled by the current {@link android.app.Service Service}.
     * @param flags  arguments from {@link android.app.Service#onStartCommand(Intent, int, int)
     *               onStartCommand(Intent, int, int)}.
     */
    public CommandHandler(@NonNull Intent intent, int flags) {
        // A missing startId defaults to 0.
        this(intent, flags, 0);
    }

    /**
     * Constructor.
     *
     * @param intent the intent which is handled by the current {@link android.app.Service Service}.
     */
    public CommandHandler(@NonNull Intent intent) {
        // Flags also default to 0.
        this(intent, 0);
    }

    /**
     * The Intent object which is delegated to this handler.
     */
    @NonNull
    public final Intent getIntent() {
        return intent;
    }

    public final int getFlags() {
        return flags;
    }

    public final int getStartId() {
        return startId;
    }

    protected boolean sendPostPendingIntents() {
        // Sends the pending intents stored in the handled intent's extras; the return value comes
        // from IntentBuilder.
        return IntentBuilder.sendPostPendingIntents(getIntent());
    }

}
