/*
 * Holds fixed identity values for the library (code name, display name, version string,
 * identifier, log tag and release day) as static constants, with a private constructor so the
 * class is never instantiated.
 */
package bratania.android.elgoog.iab;

import bratania.android.underdogs.NonNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * That class just provides constants.
 */
public final class ElgoogIab {

    @NonNull
    public static final String LIB_CODE_NAME = "elgoog-iab";
    @NonNull
    public static final String LIB_NAME = "Elgoog IAB";
    @NonNull
    public static final String LIB_VERSION_NAME = "8.1.1";
    @NonNull
    public static final String UUID = "8abd5970-04bd-4cf9-80a2-521d4ce5e75c";
    /**
     * Identifier for logging.
     */
    @NonNull
    public static final String TAG = "ELGOOG_IAB_CA6D0D5F_8.1.1";
    /**
     * GregorianCalendar months are zero-based, so the Calendar constant is passed instead of a
     * literal month number.
     */
    @NonNull
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2017, Calendar.JANUARY, 30);

    private ElgoogIab() {
        /* private constructor to prevent instantiating */
    }
}
