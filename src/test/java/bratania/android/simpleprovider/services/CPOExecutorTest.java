/*
 * Robolectric tests for the CPOExecutor service, which runs a ContentProvider batch or a bulk
 * insert described by an intent made with its IntentBuilder. Each test goes through run, which
 * attaches a ResultReceiver, a result PendingIntent, a watched notification URI and a post
 * PendingIntent, then starts the service through Host.runService. Afterwards the tests read the
 * receiver's code and bundle, the broadcast actions sent, and whether the watched URI was
 * notified. A result is reported on every run, while notification and the post broadcast only
 * appear when the write succeeds and changes every row it was given.
 */
package bratania.android.simpleprovider.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.providers.CountryCallingCodesProvider.CountryCallingCodes;
import bratania.android.simpleprovider.SimpleContract;

import host.Host;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CPOExecutorTest {

    private static final String AUTH = "org.linphone.country_calling_codes";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri codes = SimpleContract.getContentUri(AUTH, CountryCallingCodes.class);
    private final Uri watched = Uri.parse("content://test.watched/x");
    /**
     * Filled by the receiver below; -1 means no result has arrived yet.
     */
    private volatile int resultCode = -1;
    private volatile Bundle result;

    /**
     * With a null Handler, the ResultReceiver calls onReceiveResult directly on the thread that
     * sends the result.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            resultCode = code;
            result = data;
        }
    };

    private PendingIntent broadcast(String action) {
        // Mutable, so the sender can fill in extras such as the task id, which the first test
        // reads back from the result broadcast.
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_MUTABLE);
    }

    private static ContentValues code(String code) {
        final ContentValues v = new ContentValues();
        v.put(CountryCallingCodes.COLUMN_CODE, code);
        v.put(CountryCallingCodes.COLUMN_COUNTRY, "FR");
        return v;
    }

    private void run(CPOExecutor.IntentBuilder builder) {
        Host.runService(CPOExecutor.class, builder.setResultReceiver(receiver)
                .setPendingIntentResult(broadcast("result")).addNotificationUris(watched)
                .addPostPendingIntents(broadcast("post")).build());
    }

    private List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private boolean notified() {
        return shadowOf(app.getContentResolver()).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(watched));
    }

    @Test
    public void batchOperationsReportResultsNotifyAndPost() {
        run(CPOExecutor.IntentBuilder.newBatchOperations(app, "t1", AUTH)
                .addOperations(ContentProviderOperation.newInsert(codes).withValues(code("33")).build()));
        assertEquals(CPOExecutor.RESULT_OK, resultCode);
        assertEquals("t1", result.getString(CPOExecutor.EXTRA_TASK_ID));
        final ContentProviderResult r =
                (ContentProviderResult) result.getParcelableArray(CPOExecutor.EXTRA_CONTENT_PROVIDER_RESULTS)[0];
        assertEquals(SimpleContract.getContentItemUri(AUTH, CountryCallingCodes.class, 1), r.uri);
        // The result broadcast goes out before the post broadcast.
        assertEquals(List.of("result", "post"), broadcasts());
        assertEquals("t1", shadowOf(app).getBroadcastIntents().get(0).getStringExtra(CPOExecutor.EXTRA_TASK_ID));
        assertTrue(notified());
    }

    @Test
    public void failedOrEmptyBatchNeitherNotifiesNorPosts() {
        // An update that expects 3 rows on an empty table fails, so the error code and the
        // exception come back and nothing is posted or notified.
        run(CPOExecutor.IntentBuilder.newBatchOperations(app, "t2", AUTH).addOperations(ContentProviderOperation
                .newUpdate(codes).withValues(code("1")).withExpectedCount(3).build()));
        assertEquals(CPOExecutor.RESULT_ERROR, resultCode);
        assertTrue(result.getSerializable(CPOExecutor.EXTRA_THROWABLE) instanceof OperationApplicationException);
        assertNotNull(shadowOf(app).getBroadcastIntents().get(0).getSerializableExtra(CPOExecutor.EXTRA_THROWABLE));

        // An update that matches no rows succeeds but changes nothing, so only a second result
        // broadcast appears and the URI is not notified.
        run(CPOExecutor.IntentBuilder.newBatchOperations(app, "t3", AUTH).addOperations(ContentProviderOperation
                .newUpdate(codes).withValues(code("1")).build()));
        assertEquals(CPOExecutor.RESULT_OK, resultCode);
        assertEquals(List.of("result", "result"), broadcasts());
        assertFalse(notified());
    }

    @Test
    public void bulkInsertCountsRowsAndPostsOnlyWhenAllAreIn() {
        final ContentValues noCountry = new ContentValues();
        noCountry.put(CountryCallingCodes.COLUMN_CODE, "7");
        // The row without a country is left out, so only one of the two rows is counted.
        run(CPOExecutor.IntentBuilder.newBulkInsert(app, "b1", codes).addValues(code("44"), noCountry));
        assertEquals(CPOExecutor.RESULT_OK, resultCode);
        assertEquals(1, result.getInt(CPOExecutor.EXTRA_BULK_INSERT_COUNT));
        // Because not every row went in, the run still reports OK but neither posts nor notifies.
        assertEquals(List.of("result"), broadcasts());
        assertFalse(notified());

        run(CPOExecutor.IntentBuilder.newBulkInsert(app, "b2", codes).addValues(code("33"), code("1")));
        assertEquals("b2", result.getString(CPOExecutor.EXTRA_TASK_ID));
        assertEquals(2, result.getInt(CPOExecutor.EXTRA_BULK_INSERT_COUNT));
        // With both rows inserted, the post broadcast follows the result and the watched URI is
        // notified.
        assertEquals(List.of("result", "result", "post"), broadcasts());
        assertTrue(notified());
    }

    @Test
    public void builderRefusesAMissingExtra() {
        // A batch with no operations, or a bulk insert with an empty values list, is rejected when
        // build runs.
        assertThrows(IllegalArgumentException.class,
                () -> CPOExecutor.IntentBuilder.newBatchOperations(app, "t", AUTH).build());
        assertThrows(IllegalArgumentException.class,
                () -> CPOExecutor.IntentBuilder.newBulkInsert(app, "b", codes).addValues().build());
    }
}
