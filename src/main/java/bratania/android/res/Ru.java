package bratania.android.res;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.StringRes;

/**
 * Resource helpers.
 */
public final class Ru {

    private Ru() {
    }

    /**
     * Formats the HTML string resource with the arguments and turns it into styled text.
     */
    @NonNull
    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(@NonNull Context context, @StringRes int resHtml, Object... args) {
        // Arguments are formatted in before parsing, so any markup in them is parsed too.
        return Html.fromHtml(context.getString(resHtml, args));
    }

    /**
     * Tells whether all the permissions are granted to this process.
     */
    public static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        // An empty list returns true. During an incoming IPC call, this also checks the calling
        // process.
        for (String permission : permissions)
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }
}
