/*
 * Holds fixed constants that identify the library (names, version, release date, identifier and
 * log tag); the private constructor leaves it a static-only holder.
 */
package bratania.android.wls;

import bratania.android.underdogs.NonNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class Wls {
    @NonNull
    public static final String LIB_CODE_NAME = "wake-lock-service";
    @NonNull
    public static final String LIB_VERSION_NAME = "12.0.0";
    @NonNull
    public static final String LIB_NAME = "Wake Lock Service";
    @NonNull
    public static final Calendar RELEASE_DATE;
    @NonNull
    public static final String UUID = "4c470c59-48c7-4d3b-b9a5-726baad3e29e";
    @NonNull
    public static final String TAG = "WLS_AA65E7A2_12.0.0";

    private Wls() {
    }

    static {
        // Calendar months count from zero, so the named month constant avoids an off-by-one slip a
        // plain number would invite.
        RELEASE_DATE = new GregorianCalendar(2016, Calendar.DECEMBER, 23);

    }
}
