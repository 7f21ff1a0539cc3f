package bratania.android.simpleprovider.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import bratania.android.res.intents.ServiceBuilder;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A service that run background queries with option of notify resolvers of changes. Use {@link IntentBuilder} to build
 * an {@link Intent} and call {@link #startService(Intent)} with that intent.
 * </p>
 * <h3>Bulk Insert</h3> If an action is {@link #ACTION_BULK_INSERT}, the output is in extra
 * {@link #EXTRA_BULK_INSERT_COUNT}, to get it in a result receiver or pending intent (see
 * {@link IntentBuilder#setResultReceiver(ResultReceiver)} and {@link IntentBuilder#setPendingIntentResult(PendingIntent)
 * }).
 *
 * @see IntentBuilder
 */
public class CPOExecutor extends BaseIntentService {

    /**
     * Result for {@link #EXTRA_RESULT_RECEIVER} or {@link #EXTRA_PENDING_INTENT_RESULT}.
     */
    @Param(type = Param.Type.OUTPUT)
    public static final int RESULT_OK = 0;

    /**
     * Result for {@link #EXTRA_RESULT_RECEIVER} or {@link #EXTRA_PENDING_INTENT_RESULT}.
     */
    @Param(type = Param.Type.OUTPUT)
    public static final int RESULT_ERROR = 1;

    /**
     * Synchronize to network when notifying changes to {@link #EXTRA_NOTIFICATION_URIS}.
     */
    @Param(type = Param.Type.INPUT, dataTypes = boolean.class)
    public static final String PARAM_SYNC_TO_NETWORK = "8f0c7dd3-8671-464d-982e-fa8d93658938.SYNC_TO_NETWORK";

    private static final String CLASSNAME = CPOExecutor.class.getName();

    /**
     * Parameter {@link #EXTRA_OPERATIONS} is required.
     */
    public static final String ACTION_EXECUTE_OPERATIONS = CLASSNAME + ".EXECUTE_OPERATIONS";

    /**
     * Parameters {@link #EXTRA_URI} and {@link #EXTRA_CONTENT_VALUES} are required.
     */
    public static final String ACTION_BULK_INSERT = CLASSNAME + ".BULK_INSERT";

    //********************************************************************************************
    // INPUT EXTRAS
    //********************************************************************************************

    /**
     * Task ID. Can be {@code null}.
     */
    @Param(type = Param.Type.IN_OUT, required = true, dataTypes = String.class)
    public static final String EXTRA_TASK_ID = CLASSNAME + ".TASK_ID";

    /**
     * Authority for {@link ContentProviderClient} to be obtained, and operations attaching to.
     */
    @Param(type = Param.Type.INPUT, required = true, dataTypes = String.class)
    public static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";

    /**
     * Set of {@link ContentProviderOperation}.
     */
    @Param(type = Param.Type.INPUT, required = true, dataTypes = ArrayList.class)
    public static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";

    /**
     * Uri to be insert. Included in https://en.wikipedia.org/wiki/CRUD[CRUD] operations.
     */
    @Param(type = Param.Type.INPUT, required = true, dataTypes = Uri.class)
    public static final String EXTRA_URI = CLASSNAME + ".URI";

    /**
     * {@link ContentValues} to be insert. Included in https://en.wikipedia.org/wiki/CRUD[CRUD] operations.
     */
    @Param(type = Param.Type.INPUT, required = true, dataTypes = ArrayList.class)
    public static final String EXTRA_CONTENT_VALUES = CLASSNAME + ".CONTENT_VALUES";

    /**
     * Optional. When the task is done, {@link #RESULT_OK} or {@link #RESULT_ERROR} is sent via
     * {@link ResultReceiver#send(int, Bundle)}.
     */
    @Param(type = Param.Type.INPUT, dataTypes = ResultReceiver.class)
    public static final String EXTRA_RESULT_RECEIVER = CLASSNAME + ".RESULT_RECEIVER";

    /**
     * Optional. When the task is done, {@link #RESULT_OK} or {@link #RESULT_ERROR} is sent as a result of a pending
     * intent (see {@link PendingIntent#send(Context, int, Intent)}). In case of result {@link #RESULT_OK}, the result
     * include either {@link #EXTRA_CONTENT_PROVIDER_RESULTS} or {@link #EXTRA_BULK_INSERT_COUNT}.
     */
    @Param(type = Param.Type.INPUT, dataTypes = PendingIntent.class)
    public static final String EXTRA_PENDING_INTENT_RESULT = CLASSNAME + ".PENDING_INTENT_RESULT";

    /**
     * If there is any change in the result, these URIs are notified. With {@link #ACTION_EXECUTE_OPERATIONS} we check
     * in result of {@link ContentProviderOperation#apply(ContentProvider, ContentProviderResult[], int)} for count or
     * uri. With {@link #ACTION_BULK_INSERT} we check the value returned from
     * {@link ContentResolver#bulkInsert(Uri, ContentValues[])}.
     */
    @Param(type = Param.Type.INPUT, dataTypes = ArrayList.class, itemDataTypes = Uri.class)
    public static final String EXTRA_NOTIFICATION_URIS = CLASSNAME + ".NOTIFICATION_URIS";

    //********************************************************************************************
    // OUTPUT EXTRAS
    //********************************************************************************************

    /**
     * Holds the {@code ContentProviderResult[]} by calling
     * {@link ContentResolver#applyBatch(String, ArrayList)}.
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = ContentProviderResult[].class)
    public static final String EXTRA_CONTENT_PROVIDER_RESULTS =
            CLASSNAME + ".CONTENT_PROVIDER_RESULTS";

    /**
     * Holds the count of new rows added by action {@link #ACTION_BULK_INSERT}.
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = int.class)
    public static final String EXTRA_BULK_INSERT_COUNT = CLASSNAME + ".BULK_INSERT_COUNT";

    /**
     * Holds a {@link Throwable} in case of any exception raised. This extra
     * is non-{@code null} if and only the result is {@link #RESULT_ERROR}.
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = Throwable.class)
    public static final String EXTRA_THROWABLE = CLASSNAME + ".THROWABLE";

    public CPOExecutor(@NonNull String name) {
        super(name);
    }

    public CPOExecutor() {
        this(CLASSNAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_EXECUTE_OPERATIONS.equals(intent.getAction()))
                executeOperations(intent);
            else if (ACTION_BULK_INSERT.equals(intent.getAction()))
                bulkInsert(intent);
        }
    }

    /**
     * Executes {@link #EXTRA_OPERATIONS}.
     *
     * @param intent
     *            the intent that started this service.
     */
    protected void executeOperations(@NonNull Intent intent) {
        String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        String authority = intent.getStringExtra(EXTRA_AUTHORITY);
        ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(
                EXTRA_OPERATIONS);

        boolean successful = false;
        ContentProviderResult[] results = null;
        Throwable throwable = null;
        try {
            // An empty operations list yields an empty results array, so the loop below finds
            // nothing and the batch counts as successful. A null authority or operations list
            // throws here and is reported as RESULT_ERROR.
            results = getContentResolver().applyBatch(authority, operations);
            successful = true;

            // in case we have "count = 0" (or no count) and "uri = null" it's not successful.
            for (ContentProviderResult r : results)
                if ((r.count == null || r.count == 0) && r.uri == null) {
                    successful = false;
                    break;
                }

            // Change notifications go out only for a fully successful batch, and only after
            // applyBatch has returned, so observers never see partial state as complete.
            if (successful)
                notifyChangesToUris(intent);
        } catch (Throwable t) {
            Log.e("SP_EAFFE9CF_31.0.0", t.getMessage(), t);
            throwable = t;
        }

        //------------------------------------------------------------
        // Now let's call result receiver
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle result = new Bundle();

            result.putString(EXTRA_TASK_ID, taskId);

            // Results stay null when applyBatch throws, so receivers must allow a null
            // EXTRA_CONTENT_PROVIDER_RESULTS on RESULT_ERROR.
            result.putParcelableArray(EXTRA_CONTENT_PROVIDER_RESULTS, results);
            result.putSerializable(EXTRA_THROWABLE, throwable);

            resultReceiver.send(throwable == null ? RESULT_OK : RESULT_ERROR, result);
        }

        //------------------------------------------------------------
        // Now let's send pending intent
        PendingIntent pendingIntentResult = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
        if (pendingIntentResult != null) {
            Intent result = new Intent()
                    .putExtra(EXTRA_TASK_ID, taskId)
                    .putExtra(EXTRA_CONTENT_PROVIDER_RESULTS, results)
                    .putExtra(EXTRA_THROWABLE, throwable);

            int resultCode;
            if (throwable == null)
                resultCode = RESULT_OK;
            else
                resultCode = RESULT_ERROR;

            // Sending may fail if the pending intent was cancelled. The failure is only logged, so
            // the post pending intents below are still sent.
            try {
                pendingIntentResult.send(this, resultCode, result);
            } catch (Throwable t) {
                Log.e("SP_EAFFE9CF_31.0.0", t.getMessage(), t);
            }
        }

        // Post pending intents follow the result delivery and run only under the stricter
        // "successful" rule, not merely when no exception occurred.
        if (successful)
            IntentBuilder.sendPostPendingIntents(intent);
    }

    /**
     * Executes {@link #EXTRA_URI} and {@link #EXTRA_CONTENT_VALUES}.
     *
     * @param intent
     *            the intent that started this service.
     */
    protected void bulkInsert(@NonNull Intent intent) {
        String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        Uri uri = intent.getParcelableExtra(EXTRA_URI);
        ArrayList<ContentValues> values = intent.getParcelableArrayListExtra(EXTRA_CONTENT_VALUES);

        boolean successful = false;
        int bulkInsertCount = 0;
        Throwable throwable = null;
        try {
            // A null uri or values list throws here and is reported as RESULT_ERROR. The list is
            // copied into an exactly sized array because bulkInsert takes an array.
            bulkInsertCount = getContentResolver().bulkInsert(uri, values.toArray(
                    new ContentValues[values.size()]));
            // Success needs every row inserted. For example, 5 values with a returned count of 4
            // is unsuccessful: no notifications and no post pending intents, yet RESULT_OK is
            // still sent because nothing was thrown. An empty list gives 0 == 0 and counts as
            // successful.
            if (bulkInsertCount == values.size())
                successful = true;
            else
                successful = false;

            if (successful)
                notifyChangesToUris(intent);
        } catch (Throwable t) {
            Log.e("SP_EAFFE9CF_31.0.0", t.getMessage(), t);
            throwable = t;
        }

        //------------------------------------------------------------
        // Now let's call result receiver
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle result = new Bundle();

            result.putString(EXTRA_TASK_ID, taskId);

            // Stays 0 if bulkInsert threw, so a count of 0 on its own does not tell "nothing
            // inserted" apart from failure. Check the result code.
            result.putInt(EXTRA_BULK_INSERT_COUNT, bulkInsertCount);
            result.putSerializable(EXTRA_THROWABLE, throwable);

            resultReceiver.send(throwable == null ? RESULT_OK : RESULT_ERROR, result);
        }

        //------------------------------------------------------------
        // Now let's send pending intent
        PendingIntent pendingIntentResult = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
        if (pendingIntentResult != null) {
            Intent result = new Intent()
                    .putExtra(EXTRA_TASK_ID, taskId)
                    .putExtra(EXTRA_BULK_INSERT_COUNT, bulkInsertCount)
                    .putExtra(EXTRA_THROWABLE, throwable);

            int resultCode;
            if (throwable == null)
                resultCode = RESULT_OK;
            else
                resultCode = RESULT_ERROR;

            // A failed send is only logged, so the post pending intents below are still sent.
            try {
                pendingIntentResult.send(this, resultCode, result);
            } catch (Throwable t) {
                Log.e("SP_EAFFE9CF_31.0.0", t.getMessage(), t);
            }
        }

        if (successful)
            IntentBuilder.sendPostPendingIntents(intent);
    }

    /**
     * Notifies changes of the specified URIs in {@link #EXTRA_NOTIFICATION_URIS}.
     *
     * @param intent
     *            the intent passed into {@link #onHandleIntent(Intent)}.
     */
    protected void notifyChangesToUris(@NonNull Intent intent) {
        // Absent extra means nothing to notify. Each uri's own query parameter decides whether the
        // change also syncs to the network, defaulting to false, so different uris in one request
        // can differ.
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);

        if (uris != null) {
            // The observer passed is null, so every registered observer of each uri is notified.
            for (Uri uri : uris)
                getContentResolver().notifyChange(uri, null, SimpleContract.getBooleanQueryParameter(
                        uri, PARAM_SYNC_TO_NETWORK, false));
        }
    }

    /**
     * This used to build {@link #ACTION_EXECUTE_OPERATIONS} with applying operations into service
     * {@link CPOExecutor}. The user should implement {@link ResultReceiver} in order to receive
     * the results.
     */
    public static class IntentBuilder extends ServiceBuilder {

        /**
         * Required extras per action, checked by build(). EXTRA_TASK_ID is required only as a key:
         * setTaskId(null) still creates it, so a null ID passes the check.
         */
        private static final Map<String, String[]> MAP__ACTIONS__REQUIRED_EXTRAS =
                Collections.unmodifiableMap(new HashMap<String, String[]>() {
                    {
                        put(ACTION_EXECUTE_OPERATIONS, new String[] {
                                EXTRA_TASK_ID, EXTRA_AUTHORITY, EXTRA_OPERATIONS
                        });

                        put(ACTION_BULK_INSERT, new String[] {
                                EXTRA_TASK_ID, EXTRA_URI, EXTRA_CONTENT_VALUES
                        });
                    }
                });

        /**
         * Creates new {@code IntentBuilder}.
         *
         * @param context
         *            the context.
         * @param taskId
         *            task ID. Can be {@code null}.
         * @return {@code IntentBuilder}.
         */
        @SuppressWarnings("ConstantConditions")
        @NonNull
        public static IntentBuilder newBatchOperations(@NonNull Context context,
                                                       @Nullable String taskId,
                                                       @NonNull String authority) {
            // The factory sets the action last, but order does not matter here. build() checks
            // whatever extras exist when it is called, so the operations must be added before
            // build().
            return new IntentBuilder(context).setTaskId(taskId)
                    .setAuthority(authority)
                    .setAction(ACTION_EXECUTE_OPERATIONS);
        }

        /**
         * Creates new {@code IntentBuilder}.
         *
         * @param context
         *            the context.
         * @param taskId
         *            task ID. Can be {@code null}.
         * @return {@code IntentBuilder}.
         */
        @SuppressWarnings("ConstantConditions")
        @NonNull
        public static IntentBuilder newBulkInsert(@NonNull Context context,
                                                  @Nullable String taskId,
                                                  @NonNull Uri uri) {
            // EXTRA_CONTENT_VALUES is not set here. Callers must add values before build(), or
            // build() throws.
            return new IntentBuilder(context).setTaskId(taskId)
                    .setUri(uri).setAction(ACTION_BULK_INSERT);
        }

        /**
         * See {@link ServiceBuilder#ServiceBuilder(Context, Class)}.
         *
         * @param context
         *            the context.
         */
        private IntentBuilder(@NonNull Context context) {
            super(context, CPOExecutor.class);
            // Passed to ServiceBuilder, whose handling of pending intents is defined there.
            setAutoBuildUriForPendingIntent(true);
        }

        @NonNull
        @Override
        public Intent build() throws IllegalArgumentException {
            // An intent whose action is not one of the two supported actions is rejected here.
            // Otherwise the service would silently ignore it in onHandleIntent.
            String[] requiredExtras = MAP__ACTIONS__REQUIRED_EXTRAS.get(getIntent().getAction());
            if (requiredExtras == null)
                throw new IllegalArgumentException("Missing action");
            for (String extra : requiredExtras)
                if (!getIntent().hasExtra(extra))
                    throw new IllegalArgumentException("Missing required extra: "+extra);

            return super.build();
        }

        /**
         * Sets task ID. In the result, this ID will be added to {@link #EXTRA_TASK_ID}.
         *
         * @param id
         *            task ID. Can be {@code null}.
         */
        @NonNull
        public <T extends IntentBuilder> T setTaskId(@Nullable String id) {
            getIntent().putExtra(EXTRA_TASK_ID, id);
            return (T) this;
        }

        /**
         * Sets {@link #EXTRA_AUTHORITY}, used to attach to {@link ContentProviderOperation}.
         *
         * @param authority
         *            the authority.
         * @return this.
         */
        @NonNull
        public <T extends IntentBuilder> T setAuthority(@NonNull String authority) {
            getIntent().putExtra(EXTRA_AUTHORITY, authority);
            return (T) this;
        }

        /**
         * Adds {@link #EXTRA_OPERATIONS}.
         *
         * @param operations
         *            {@link ContentProviderOperation}s. Can be {@code null}.
         */
        @NonNull
        public <T extends IntentBuilder> T addOperations(
                @Nullable ContentProviderOperation... operations) {
            // Nothing is stored for null or empty input, so the extra stays absent, and build()
            // then fails for a batch that never received operations.
            if (operations == null || operations.length == 0)
                return (T) this;

            List<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
            Collections.addAll(list, operations);
            return addOperations(list);
        }

        /**
         * Adds {@link #EXTRA_OPERATIONS}.
         *
         * @param operations
         *            {@link ContentProviderOperation}s. Can be {@code null}.
         */
        @NonNull
        public <T extends IntentBuilder> T addOperations(
                @Nullable Collection<ContentProviderOperation> operations) {
            // Reads the stored list, appends, and stores it again, so repeated calls accumulate
            // operations in call order. applyBatch runs them in that same order.
            if (operations != null && !operations.isEmpty()) {
                ArrayList<ContentProviderOperation> currentOperations = getIntent()
                        .getParcelableArrayListExtra(EXTRA_OPERATIONS);
                if (currentOperations == null)
                    currentOperations = new ArrayList<ContentProviderOperation>();
                currentOperations.addAll(operations);
                getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, currentOperations);
            }

            return (T) this;
        }

        /**
         * Sets {@link #EXTRA_OPERATIONS}.
         *
         * @param operations
         *            {@link ContentProviderOperation}s. Can be {@code null}.
         */
        @NonNull
        public <T extends IntentBuilder> T setOperations(
                @Nullable ContentProviderOperation... operations) {
            // Removing first turns "add" into "replace". With null or empty input the extra ends
            // up absent, not empty, and build() will then throw.
            getIntent().removeExtra(EXTRA_OPERATIONS);
            return addOperations(operations);
        }

        /**
         * Sets {@link #EXTRA_OPERATIONS}.
         *
         * @param operations
         *            {@link ContentProviderOperation}s. Can be {@code null}.
         */
        @NonNull
        public <T extends IntentBuilder> T setOperations(
                @Nullable Collection<ContentProviderOperation> operations) {
            // Removing first turns "add" into "replace". With null or empty input the extra ends
            // up absent, not empty, and build() will then throw.
            getIntent().removeExtra(EXTRA_OPERATIONS);
            return addOperations(operations);
        }

        /**
         * Sets {@link #EXTRA_URI}.
         *
         * @param uri
         *            the URI.
         * @return this.
         */
        @NonNull
        public <T extends IntentBuilder> T setUri(@NonNull Uri uri) {
            getIntent().putExtra(EXTRA_URI, uri);
            return (T) this;
        }

        /**
         * Adds {@link #EXTRA_CONTENT_VALUES}.
         *
         * @param values
         *            {@link ContentValues}s. Can be {@code null}.
         */
        @NonNull
        public <T extends IntentBuilder> T addValues(@Nullable ContentValues... values) {
            if (values == null || values.length == 0)
                return (T) this;

            List<ContentValues> list = new ArrayList<ContentValues>();
            Collections.addAll(list, values);
            return addValues(list);
        }

        /**
         * Adds {@link #EXTRA_CONTENT_VALUES}.
         *
         * @param values
         *            {@link ContentValues}s. Can be {@code null}.
         */
        @NonNull
        public <T extends IntentBuilder> T addValues(@Nullable Collection<ContentValues> values) {
            // Appends to any values already stored. Order is kept, and the count comparison in
            // bulkInsert covers the whole accumulated list.
            if (values != null && !values.isEmpty()) {
                ArrayList<ContentValues> currentValues = getIntent()
                        .getParcelableArrayListExtra(EXTRA_CONTENT_VALUES);
                if (currentValues == null)
                    currentValues = new ArrayList<ContentValues>();
                currentValues.addAll(values);
                getIntent().putParcelableArrayListExtra(EXTRA_CONTENT_VALUES, currentValues);
            }

            return (T) this;
        }

        /**
         * Sets {@link #EXTRA_CONTENT_VALUES}.
         *
         * @param values
         *            {@link ContentValues}s. Can be {@code null}.
         */
        @NonNull
        public <T extends IntentBuilder> T setValues(@Nullable ContentValues... values) {
            // Removing first turns "add" into "replace". Null or empty input leaves the required
            // extra absent, so build() throws.
            getIntent().removeExtra(EXTRA_CONTENT_VALUES);
            return addValues(values);
        }

        /**
         * Sets {@link #EXTRA_CONTENT_VALUES}.
         *
         * @param values
         *            {@link ContentValues}s. Can be {@code null}.
         */
        @NonNull
        public <T extends IntentBuilder> T setValues(@Nullable Collection<ContentValues> values) {
            // Removing first turns "add" into "replace". Null or empty input leaves the required
            // extra absent, so build() throws.
            getIntent().removeExtra(EXTRA_CONTENT_VALUES);
            return addValues(values);
        }

        /**
         * <p>
         * Sets the result receiver to receive the callback when the task is done. If result receiver is {@code null}, no
         * callback will be called.
         *
         * @param resultReceiver
         *            the callback function.
         * @return this.
         * @see #EXTRA_RESULT_RECEIVER
         */
        @NonNull
        public <T extends IntentBuilder> T setResultReceiver(@Nullable ResultReceiver resultReceiver) {
            getIntent().putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
            return (T) this;
        }

        /**
         * <p>
         * Sets the pending intent as result. The same thing as result receiver, except result will be sent as pending
         * intent. The result code can be {@link #RESULT_OK}, or {@link #RESULT_ERROR}.
         * </p>
         * <p>
         * When the task is done and results to be delivered, two extras, {@link #EXTRA_CONTENT_PROVIDER_RESULTS} (in
         * case of {@link #ACTION_EXECUTE_OPERATIONS}) and {@link #EXTRA_BULK_INSERT_COUNT} (in case of
         * {@link #ACTION_BULK_INSERT}), are always included, while extra {@link #EXTRA_THROWABLE} can be
         * {@code null}.
         * </p>
         *
         * @param pendingIntent
         *            the pending intent result.
         * @return this.
         */
        @NonNull
        public <T extends IntentBuilder> T setPendingIntentResult(@Nullable PendingIntent pendingIntent) {
            getIntent().putExtra(EXTRA_PENDING_INTENT_RESULT, pendingIntent);
            return (T) this;
        }

        /**
         * See {@link #EXTRA_NOTIFICATION_URIS}.
         *
         * @param notificationUris
         *            the URIs.
         * @return this.
         */
        @NonNull
        public <T extends IntentBuilder> T addNotificationUris(@NonNull Uri... notificationUris) {
            // Notification uris accumulate across calls. Duplicates are kept, so the same uri can
            // be notified more than once.
            ArrayList<Uri> list = getIntent().getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);
            if (list == null)
                list = new ArrayList<Uri>();
            // A null array would throw here, unlike the null-tolerant operation and value adders.
            Collections.addAll(list, notificationUris);
            getIntent().putParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS, list);
            return (T) this;
        }

        /**
         * See {@link #EXTRA_NOTIFICATION_URIS}.
         *
         * @param notificationUris
         *            the URIs.
         * @return this.
         */
        @NonNull
        public <T extends IntentBuilder> T addNotificationUris(@NonNull Collection<Uri> notificationUris) {
            ArrayList<Uri> list = getIntent().getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);
            if (list == null)
                list = new ArrayList<Uri>();
            // A null collection throws here, unlike the null-tolerant operation and value adders.
            list.addAll(notificationUris);
            getIntent().putParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS, list);
            return (T) this;
        }

    }

}
