package app.utils;

import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * The app's settings, kept in the {@link bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider}.
 * A value's last update is the time it was last set.
 */
public final class AppSettings {

    /**
     * Unlike the SIP IP and the balance, whose last update is the time the provider recorded when
     * their key was last set, this last update is a value the caller stores itself.
     */
    private static final String KEY_COUNTRY_CALLING_CODES_LAST_UPDATE = "app.country_calling_codes.last_update";
    private static final String KEY_SIP_IP = "app.sip_ip";
    private static final String KEY_USER_ACCOUNT_BALANCE = "user.account_balance";

    private AppSettings() {
    }

    /**
     * Returns 0 until a time has been set.
     */
    public static long getAppCountryCallingCodesLastUpdate(@NonNull Context context) {
        return SimpleSettings.getLong(context, KEY_COUNTRY_CALLING_CODES_LAST_UPDATE, 0);
    }

    public static void setAppCountryCallingCodesLastUpdate(@NonNull Context context, long time) {
        SimpleSettings.setValue(context, KEY_COUNTRY_CALLING_CODES_LAST_UPDATE, time);
    }

    @Nullable
    public static String getAppSipIp(@NonNull Context context) {
        return SimpleSettings.getValue(context, KEY_SIP_IP);
    }

    public static void setAppSipIp(@NonNull Context context, @Nullable String sipIp) {
        SimpleSettings.setValue(context, KEY_SIP_IP, sipIp);
    }

    /**
     * @return the time the SIP IP was last set, or {@code -1} if it never was.
     */
    public static long getAppSipIpLastUpdate(@NonNull Context context) {
        // Comes from the key's own modification time, so every call to setAppSipIp changes it,
        // including one that stores null.
        return SimpleSettings.getDateModified(context, KEY_SIP_IP);
    }

    @Nullable
    public static String getUserAccountBalance(@NonNull Context context) {
        return SimpleSettings.getValue(context, KEY_USER_ACCOUNT_BALANCE);
    }

    public static void setUserAccountBalance(@NonNull Context context, @Nullable String balance) {
        SimpleSettings.setValue(context, KEY_USER_ACCOUNT_BALANCE, balance);
    }

    /**
     * @return the time the balance was last set, or {@code -1} if it never was.
     */
    public static long getUserAccountBalanceLastUpdate(@NonNull Context context) {
        return SimpleSettings.getDateModified(context, KEY_USER_ACCOUNT_BALANCE);
    }
}
