package bratania.android.res;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * IDs that are unique within the process; safe to call from any thread.
 */
public final class Ids {

    private static final AtomicInteger LAST_UID = new AtomicInteger();

    private Ids() {
    }

    public static int newUid() {
        // Starts at 1 and goes negative after Integer.MAX_VALUE calls.
        return LAST_UID.incrementAndGet();
    }

    public static int newEvenUid() {
        // Odd values are taken and discarded, so each call uses up to two IDs.
        int uid;
        do
            uid = newUid();
        while (uid % 2 != 0);
        return uid;
    }

    public static int newOddUid() {
        int uid;
        do
            uid = newUid();
        while (uid % 2 == 0);
        return uid;
    }
}
