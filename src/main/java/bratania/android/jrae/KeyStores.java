package bratania.android.jrae;

import android.os.Build;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Although you can access {@code KeyStore} by using
 * {@code KeyStore.getDefaultType}, it only returns the system's default type,
 * not the one appropriate with the current API. This one helps you get all of
 * the supported type by just call {@link #getSupportedTypes()}.
 */
public final class KeyStores {
    
    private KeyStores() {}
    
    /**
     * Android CA Store ({@value}).
     * 
     */
    @Api(level = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final String TYPE_ANDROID_CA_STORE = "AndroidCAStore";
    
    /**
     * Android Key Store ({@value}).
     * 
     */
    @Api(level = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static final String TYPE_ANDROID_KEY_STORE = "AndroidKeyStore";
    
    @Deprecated
    public static final String TYPE_BCPKCS12 = "BCPKCS12";
    
    public static final String TYPE_BKS = "BKS";
    
    public static final String TYPE_BOUNCY_CASTLE = "BouncyCastle";
    
    public static final String TYPE_PKCS12 = "PKCS12";
    
    @Deprecated
    public static final String TYPE_PKCS12_DEF = "PKCS12-DEF";
    
    /**
     * Holds the set once built. It stays null until the first call.
     */
    private static final AtomicReference<Set<String>> SUPPORTED_TYPES = new AtomicReference<Set<String>>();
    
    /**
     * Gets supported types.
     * 
     * @return supported types.
     */
    public static @NonNull
    Set<String> getSupportedTypes() {
        Set<String> result = SUPPORTED_TYPES.get();
        if (result == null) {
            result = new HashSet<String>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                result.add(TYPE_ANDROID_CA_STORE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                result.add(TYPE_ANDROID_KEY_STORE);
            }
            // The two legacy PKCS12 types are listed only on FROYO and earlier.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                result.add(TYPE_BCPKCS12);
                result.add(TYPE_PKCS12_DEF);
            }
            result.add(TYPE_BKS);
            result.add(TYPE_BOUNCY_CASTLE);
            result.add(TYPE_PKCS12);
            // Unmodifiable because the same set is handed to every caller.
            result = Collections.unmodifiableSet(result);
            // Threads racing here may each build a set. Only the first one stored is kept, and a
            // losing thread returns that one, so all callers share one instance.
            if (!SUPPORTED_TYPES.compareAndSet(null, result)) {
                result = SUPPORTED_TYPES.get();
            }
        }//if
        
        return result;
    }
    
}
