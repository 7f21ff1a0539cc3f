package app.services;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.providers.CountryCallingCodesProvider;
import app.providers.OrdersProvider;
import app.providers.OrdersProvider.Orders;
import app.utils.AppSettings;
import app.utils.Networks;
import app.utils.Sku;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Permissions;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Runs the three server jobs as commands. Each job sends its post pending intents only when it
 * finished its work and was not interrupted.
 */
@Permissions(names = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET})
public class ServerUpdaterService extends WakeLockService {

    // Replaces the local calling code table with the server's list, at most once per 12 hours.
    private class CountryCallingCodesUpdater extends BaseWebServiceUpdater {

        /**
         * Creates new instance of {@link CountryCallingCodesUpdater} for
         * handling {@code startId} that was generated for {@code intent}.
         *
         * @param intent  The original intent that was used to call
         *                {@link Context#startService(Intent)}. Callers should make sure
         *                {@code intent} is not {@code null}.
         * @param flags   Additional data about this start request.
         * @param startId A unique integer representing this specific request to
         *                start. Use with {@link #stopSelfResult(int)}.
         */
        public CountryCallingCodesUpdater(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }//constructor

        @Override
        public void run() {
            // Stays false when there is no network, the interval has not passed, the list is
            // empty, or anything throws.
            boolean success = false;
            try {
                long lastUpdate = AppSettings.getAppCountryCallingCodesLastUpdate(getContext());
                // The interval is 12 * 60 * 60 * 1000 = 43,200,000 ms. For example, a last update
                // 11 hours ago skips this run.
                if (Networks.isNetworkAvailable(getContext())
                        && (System.currentTimeMillis() - lastUpdate) >= COUNTRY_CALLING_CODES_MIN_UPDATE_INTERVAL) {

                    /**
                     * <pre>
                     * [
                     *   {
                     *       "code" : "+1",
                     *       "country" : "Anguilla",
                     *       "cost_per_minute" : "0.016"
                     *   }
                     *   , ...
                     * ]
                     * </pre>
                     */
                    JSONArray codes = new JSONArray(
                            downloadWebServiceUrlAsString(WEB_SERVICE_URL_COUNTRY_CALLING_CODES)
                    );
                    // An empty array leaves operations null. The existing table and the last
                    // update time then stay as they are.
                    ArrayList<ContentProviderOperation> operations = null;
                    if (codes.length() > 0) operations = CPOBuilder.newOperations();
                    Uri uri = null;
                    if (operations != null)
                        uri = SimpleContract.getContentUri(getContext(), CountryCallingCodesProvider.class,
                                CountryCallingCodesProvider.CountryCallingCodes.class);
                    // The delete is queued ahead of the inserts, so the new rows replace the old
                    // list instead of adding to it. A code that appears twice in the response
                    // gives two rows.
                    if (operations != null)
                        operations.add(CPOBuilder.newDelete(uri).build());
                    for (int i = 0; i < codes.length(); i++) {
                        // An entry that is not an object, or that lacks any of the three keys,
                        // throws before applyBatch. The whole download is then dropped and the old
                        // table is kept.
                        JSONObject code = codes.optJSONObject(i);
                        operations.add(CPOBuilder.newInsert(uri)
                                .withValue(CountryCallingCodesProvider.CountryCallingCodes.COLUMN_CODE,
                                        code.getString("code").trim())
                                .withValue(CountryCallingCodesProvider.CountryCallingCodes.COLUMN_COUNTRY,
                                        code.getString("country").trim())
                                .withValue(CountryCallingCodesProvider.CountryCallingCodes.COLUMN_COST_PER_MINUTE,
                                        code.getString("cost_per_minute").trim())
                                .build()
                        );
                    }//for

                    if (operations != null && !operations.isEmpty()) {
                        getContentResolver().applyBatch(uri.getAuthority(), operations);
                        // The time is recorded only after the batch is applied, so a failed batch
                        // is retried on the next run.
                        AppSettings.setAppCountryCallingCodesLastUpdate(
                                getContext(),
                                System.currentTimeMillis()
                        );
                        success = true;
                    }
                }

            } catch (Throwable t) {
                Log.e("TEL_4B8A5CCB_11", t.getMessage(), t);
            } finally {
                if (success && !isInterrupted()) sendPostPendingIntents();
            }
        }//run()
    }//CountryCallingCodesUpdater

    // Sends each unsent order to the orders endpoint, one PUT per order, in cursor order.
    private class OrdersNotifier extends CommandHandler {

        /**
         * Creates new instance of {@link OrdersNotifier} for handling {@code startId}
         * that was generated for {@code intent}.
         *
         * @param intent  The original intent that was used to call
         *                {@link Context#startService(Intent)}. Callers should make sure
         *                {@code intent} is not {@code null}.
         * @param flags   Additional data about this start request.
         * @param startId A unique integer representing this specific request to
         *                start. Use with {@link #stopSelfResult(int)}.
         */
        public OrdersNotifier(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }//constructor

        @Override
        public void run() {
            boolean success = false;
            try {
                // An exception from the query in notifyServer is not caught there. It propagates
                // out of run, and success stays false.
                success = notifyServer();
            } finally {
                if (success && !isInterrupted()) sendPostPendingIntents();
            }
        }//run()

        /**
         * Returns true when every unsent order was accepted, or when there was nothing to send.
         * Returns false on the first rejected order or on any error.
         */
        private boolean notifyServer() {
            // Starts as true, so an empty result or a null cursor counts as success.
            boolean rc = true;

            Uri uri = SimpleContract.getContentUri(getContext(), OrdersProvider.class, Orders.class);
            // Selects only rows whose notified flag is still 0.
            final Cursor cursor = getContentResolver().query(uri, null,
                    Strings.join(Orders.COLUMN_NOTIFIED_SERVER, '=', 0), null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) do {
                        final long id = cursor.getLong(cursor.getColumnIndex(Orders._ID));
                        final String orderId = cursor.getString(cursor.getColumnIndex(Orders.COLUMN_ORDER_ID));
                        final String skuId = cursor.getString(cursor.getColumnIndex(Orders.COLUMN_SKU_ID));
                        final long createTime = cursor.getLong(cursor.getColumnIndex(Orders.COLUMN_CREATE_TIME));
                        final String firstName = cursor.getString(cursor.getColumnIndex(Orders.COLUMN_FIRST_NAME));
                        final String lastName = cursor.getString(cursor.getColumnIndex(Orders.COLUMN_LAST_NAME));
                        final String phoneNumber = cursor.getString(cursor.getColumnIndex(Orders.COLUMN_PHONE_NUMBER));
                        final String email = cursor.getString(cursor.getColumnIndex(Orders.COLUMN_EMAIL));
                        final String userAccountId = cursor.getString(cursor.getColumnIndex(Orders.COLUMN_USER_ACCOUNT_ID));

                        // Price comes from the Sku for this id, not from the row. Currency is
                        // always sent as USD.
                        Sku sku = Sku.fromId(skuId);
                        JSONObject data = new JSONObject();
                        data.put("sku_id", skuId);
                        data.put("price", sku.price);
                        data.put("currency", "USD");
                        data.put("order_id", orderId);
                        data.put("create_time", createTime);
                        data.put("first_name", firstName);
                        data.put("last_name", lastName);
                        data.put("phone_number", phoneNumber);
                        data.put("email", email);
                        data.put("user_account_id", userAccountId);

                        // getBytes() uses the platform default charset, which is UTF-8 on Android.
                        byte[] dataToSend = data.toString().getBytes();

                        HttpURLConnection conn = Networks.openHttpConnection(WEB_SERVICE_URL_ORDERS_NOTIFIER);
                        conn.setRequestMethod("PUT");
                        conn.setDoOutput(true);

                        conn.connect();
                        try {
                            // The body is written after connect, and getResponseCode completes the
                            // request.
                            OutputStream os = conn.getOutputStream();
                            os.write(dataToSend, 0, dataToSend.length);
                            int responseCode = conn.getResponseCode();
                            Log.i("TEL_4B8A5CCB_11", new StringBuilder()
                                    .append(OrdersNotifier.class.getName())
                                    .append("#notifyServer() >> responseCode=")
                                    .append(responseCode)
                                    .toString());
                            // Only 200 and 201 mark the row as sent. Any other code, including
                            // other 2xx codes, leaves the row unsent and ends the pass.
                            switch (responseCode) {
                                case HttpURLConnection.HTTP_OK:
                                case HttpURLConnection.HTTP_CREATED: {
                                    ContentValues values = new ContentValues();
                                    values.put(Orders.COLUMN_NOTIFIED_SERVER, 1);
                                    // The row is flagged by its _id, so a later pass skips it even
                                    // if a later order in this pass fails.
                                    getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null);
                                }
                                break;
                                default: {
                                    rc = false;
                                }
                            }//switch
                        } finally {
                            conn.disconnect();
                        }

                        // Stop at the first order the server did not accept.
                        if (!rc) break;

                        // Sent rows are deleted only after the last row has been handled. A pass
                        // that stops early keeps its flagged rows until some later pass completes
                        // the whole list.
                        if (!cursor.moveToNext()) {
                            getContentResolver().delete(uri,
                                    Strings.join(Orders.COLUMN_NOTIFIED_SERVER, '=', 1), null);
                            break;
                        }
                    } while (true);
                } catch (Throwable t) {
                    Log.e("TEL_4B8A5CCB_11", t.getMessage(), t);
                    // Any exception, from JSON, I/O or the Sku, ends the pass as a failure. Rows
                    // already flagged stay flagged.
                    rc = false;
                } finally {
                    cursor.close();
                }
            }//if

            return rc;
        }//notifyServer()
    }//OrdersNotifier

    // Base for jobs that fetch a URL as text.
    private abstract class BaseWebServiceUpdater extends CommandHandler {
        /**
         * Creates new instance of {@link BaseWebServiceUpdater} for handling
         * {@code startId} that was generated for {@code intent}.
         *
         * @param intent  The original intent that was used to call
         *                {@link Context#startService(Intent)}. Callers should make sure
         *                {@code intent} is not {@code null}.
         * @param flags   Additional data about this start request.
         * @param startId A unique integer representing this specific request to
         *                start. Use with {@link #stopSelfResult(int)}.
         */
        public BaseWebServiceUpdater(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }//BaseWebServiceUpdater()

        /**
         * Downloads data from web service and convert to string.
         * </p>
         * <p style="font-size: 18pt; color: #f00; font-weight: bold;">
         * This method does NOT check network availability!!!
         * </p>
         *
         * @param webServiceUrl the service's URL.
         * @return the string.
         * @throws IOException
         */
        @Nullable
        protected String downloadWebServiceUrlAsString(@NonNull String webServiceUrl) throws IOException {
            HttpURLConnection urlConnection = Networks.openHttpConnection(webServiceUrl);
            urlConnection.connect();
            try {
                // Reads in 8 KiB chunks and stops once more than 5,242,880 bytes have been read.
                // At most 5,242,880 + 8,192 bytes are kept, and a larger body comes back cut off
                // with no error.
                int totalBytesRead = 0;
                byte[] bytes = new byte[8 * 1024];
                int bytesRead;
                ByteArrayOutputStream result = new ByteArrayOutputStream();

                InputStream in = urlConnection.getInputStream();
                try {
                    // read returns -1 at end of stream, so a read of 0 bytes simply loops again.
                    while ((bytesRead = in.read(bytes)) >= 0) {
                        if (bytesRead == 0)//Should not happen?
                            continue;//while

                        result.write(bytes, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        if (totalBytesRead > WEB_SERVICE_MAX_DOWNLOAD_SIZE)
                            //Download too big
                            break;//while
                    }//while
                } finally {
                    if (in != null) in.close();
                }

                // Decodes with the platform default charset. Failures surface as IOException, and
                // a completed call returns a string that may be empty.
                return result.toString();
            } finally {
                // Runs even when getInputStream throws, so the connection is always released.
                urlConnection.disconnect();
            }
        }//downloadWebServiceUrlAsString()
    }//BaseWebServiceUpdater

    // When the Linphone manager exists and the network is up, refreshes the SIP IP and then the
    // account balance.
    private class ServerUpdater extends BaseWebServiceUpdater {

        /**
         * Creates new instance of {@link ServerUpdater} for handling
         * {@code startId} that was generated for {@code intent}.
         *
         * @param intent  The original intent that was used to call
         *                {@link Context#startService(Intent)}. Callers should make sure
         *                {@code intent} is not {@code null}.
         * @param flags   Additional data about this start request.
         * @param startId A unique integer representing this specific request to
         *                start. Use with {@link #stopSelfResult(int)}.
         */
        public ServerUpdater(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }//constructor

        @Override
        public void run() {
            boolean success = false;
            try {
                // Without an instantiated manager, nothing runs and success stays false.
                boolean managerInstantiated = LinphoneManager.isInstanciated();
                Log.i("TEL_4B8A5CCB_11", CLASSNAME + " >> LinphoneManager.isInstanciated() = " + managerInstantiated);
                if (managerInstantiated && Networks.isNetworkAvailable(getContext())) {
                    //<editor-fold desc="Fix SIP IP," defaultstate="collapsed">
                    long sipIpLastUpdate = AppSettings.getAppSipIpLastUpdate(getContext());
                    Log.d("TEL_4B8A5CCB_11", CLASSNAME + " >> SIP IP last update: "
                            + new Date(sipIpLastUpdate));
                    // The interval is 30 * 1000 = 30,000 ms, so the IP is downloaded at most once
                    // per 30 seconds against this timestamp.
                    if (System.currentTimeMillis() - sipIpLastUpdate > SIP_IP_MIN_UPDATE_INTERVAL) {
                        String newSipIp = downloadWebServiceUrlAsString(WEB_SERVICE_URL_SIP_IP_PROVIDER);
                        String currentSipIp = AppSettings.getAppSipIp(getContext());
                        // An empty or unchanged response leaves both the proxy and the stored IP
                        // alone.
                        if (!TextUtils.isEmpty(newSipIp) && !newSipIp.equals(currentSipIp)) {
                            LinphoneProxyConfig proxyConfig = LinphoneManager.getLc().getDefaultProxyConfig();
                            if (proxyConfig != null) {
                                LinphoneAddress address = proxyConfig.getAddress();
                                if (address != null) {
                                    // The domain is rewritten only while the proxy still points at
                                    // the stored IP. If the domain was set to something else, the
                                    // proxy keeps it and the stored IP does not advance.
                                    if (!TextUtils.isEmpty(currentSipIp) && currentSipIp.equals(address.getDomain()))
                                        try {
                                            // edit() and done() bracket the change. done() sits in
                                            // finally, so the proxy leaves edit mode even when
                                            // setDomain throws.
                                            proxyConfig.edit();
                                            address.setDomain(newSipIp);
                                            proxyConfig.setAddress(address);
                                            AppSettings.setAppSipIp(getContext(), newSipIp);
                                            Log.d("TEL_4B8A5CCB_11", CLASSNAME
                                                    + " >> updated to new SIP IP: " + newSipIp);
                                        } catch (Throwable t) {
                                            Log.e("TEL_4B8A5CCB_11", t.getMessage(), t);
                                        } finally {
                                            proxyConfig.done();
                                        }
                                }
                            } else {
                                // With no default proxy, the new IP is only stored. It is compared
                                // against a proxy domain on a later run.
                                AppSettings.setAppSipIp(getContext(), newSipIp);
                                Log.d("TEL_4B8A5CCB_11", CLASSNAME
                                        + " >> updated to new SIP IP: " + newSipIp);
                            }
                        }//if
                    }//if
                    //</editor-fold>

                    //<editor-fold desc="Update account balance" defaultstate="collapsed">
                    try {
                        // Runs after the SIP IP step, so it sees the IP that step may have just
                        // stored.
                        LinphoneProxyConfig proxyConfig = LinphoneManager.getLc().getDefaultProxyConfig();
                        if (proxyConfig != null) {
                            long accountBalanceLastUpdate =
                                    AppSettings.getUserAccountBalanceLastUpdate(getContext());
                            Log.d("TEL_4B8A5CCB_11", CLASSNAME + " >> Account balance last update: "
                                    + new Date(accountBalanceLastUpdate));
                            // Uses the same 30,000 ms interval as the IP step, measured against
                            // its own timestamp.
                            if (System.currentTimeMillis() - accountBalanceLastUpdate
                                    > SIP_IP_MIN_UPDATE_INTERVAL) {
                                String sipIp = AppSettings.getAppSipIp(getContext());
                                LinphoneAddress address = proxyConfig.getAddress();
                                // The balance is fetched only when the proxy domain matches the
                                // stored IP. The proxy user name is sent as pin, and on a mismatch
                                // the balance is cleared.
                                if (!TextUtils.isEmpty(sipIp) && sipIp.equals(address.getDomain())) {
                                    // The host is the stored SIP IP, not the fixed backend used
                                    // for the other services.
                                    String webServiceUrl = String.format(
                                            "http://%s/VSServices/Export.ashx?f=GetClientBalance&pin=%s",
                                            sipIp, address.getUserName());
                                    String balance = downloadWebServiceUrlAsString(webServiceUrl);
                                    if (balance != null) {
                                        try {
                                            // For example, "12345.6" becomes "12,345.60" under the
                                            // default locale's grouping. Text that does not parse
                                            // is stored as received.
                                            float b = Float.parseFloat(balance);
                                            balance = String.format("%,.2f", b);
                                        } catch (Throwable t) {
                                            Log.e("TEL_4B8A5CCB_11", t.getMessage(), t);
                                        }
                                    }
                                    AppSettings.setUserAccountBalance(getContext(), balance);
                                    Log.d("TEL_4B8A5CCB_11", CLASSNAME
                                            + " >> updated to new balance: " + balance);
                                } else {
                                    AppSettings.setUserAccountBalance(getContext(), null);
                                    Log.d("TEL_4B8A5CCB_11", CLASSNAME + " >> ip=" + sipIp
                                            + " domain=" + address.getDomain()
                                            + " >> reset to null");
                                }//if
                            }//if
                        } else {
                            AppSettings.setUserAccountBalance(getContext(), null);
                            Log.d("TEL_4B8A5CCB_11", CLASSNAME + " >> proxy not available, reset to null");
                        }//if
                    } finally {
                        // Sent whenever this block is reached, including when the interval has not
                        // passed or the step throws, so listeners can reread the balance.
                        sendMsg(MSG_ACCOUNT_BALANCE_UPDATED);
                    }
                    //</editor-fold>
                    success = true;
                }//if
            } catch (Throwable t) {
                // An exception in the SIP IP step skips the balance step and its message entirely.
                Log.e("TEL_4B8A5CCB_11", t.getMessage(), t);
            } finally {
                if (success && !isInterrupted()) sendPostPendingIntents();
            }
        }//run()
    }//ServerUpdater

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is passed to the base class.
        if (intent == null)
            //In case the service was killed and restarted.
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();

        // Each known action queues one handler that carries its startId. Unknown actions go to the
        // base class.
        if (ACTION_UPDATE.equals(action))
            executeCommand(new ServerUpdater(intent, flags, startId));
        else if (ACTION_NOTIFY_ORDERS.equals(action))
            executeCommand(new OrdersNotifier(intent, flags, startId));
        else if (ACTION_UPDATE_COUNTRY_CALLING_CODES.equals(action))
            executeCommand(new CountryCallingCodesUpdater(intent, flags, startId));
        else
            return super.onStartCommand(intent, flags, startId);

        // Returned only for recognized actions. If the service is killed it is restarted with the
        // null intent handled above.
        return START_STICKY;
    }//onStartCommand()

    /**
     * An intent builder for {@link ServerUpdaterService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Starts building intent that will start {@link ServerUpdaterService} with
         * the action {@link ServerUpdaterService#ACTION_UPDATE}.
         *
         * @param context the context that is used to instantiate the builder.
         * @return the builder.
         */
        public static IntentBuilder newUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE, null);
        }//newUpdater()

        /**
         * Starts building intent that will start {@link ServerUpdaterService} with
         * the action {@link ServerUpdaterService#ACTION_NOTIFY_ORDERS}.
         *
         * @param context the context that is used to instantiate the builder.
         * @return the builder.
         */
        public static IntentBuilder newOrdersNotifier(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_NOTIFY_ORDERS, null);
        }//newOrdersNotifier()

        /**
         * @param context the context that is used to instantiate the builder.
         * @return the builder.
         */
        public static IntentBuilder newCountryCallingCodesUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_COUNTRY_CALLING_CODES, null);
        }//newCountryCallingCodesUpdater()

        /**
         * Creates new instance of {@link IntentBuilder} that can be used to build
         * intent to start {@link ServerUpdaterService} with the specified action and data.
         *
         * @param context the context that is used to instantiate the builder.
         * @param action  the intent action to set. This can be {@code null}.
         * @param data    the intent data to set. This can be {@code null}.
         */
        private IntentBuilder(@NonNull Context context, String action, Uri data) {
            super(context, ServerUpdaterService.class, action, data);
        }//constructor
    }//IntentBuilder

    // Sent after every balance step, whether or not the balance changed.
    public static final int MSG_ACCOUNT_BALANCE_UPDATED = 0;

    private static final String CLASSNAME = ServerUpdaterService.class.getName();

    /**
     * Action: update from server.
     * <p>Updated:</p>
     * <ul>
     * <li>The SIP IP</li>
     * </ul>
     */
    public static final String ACTION_UPDATE = CLASSNAME + ".UPDATE";

    public static final String ACTION_NOTIFY_ORDERS = CLASSNAME + ".NOTIFY_ORDERS";

    public static final String ACTION_UPDATE_COUNTRY_CALLING_CODES =
            CLASSNAME + ".UPDATE_COUNTRY_CALLING_CODES";

    private static final String WEB_SERVICE_URL_SIP_IP_PROVIDER =
            "https://voip-backend.example/apis/1/sip-ip";

    private static final String WEB_SERVICE_URL_ORDERS_NOTIFIER =
            "https://voip-backend.example/apis/1/orders-notifier";

    private static final String WEB_SERVICE_URL_COUNTRY_CALLING_CODES =
            "https://voip-backend.example/apis/1/country-calling-codes";

    // 5 * 1024 * 1024 = 5,242,880 bytes, the most any single download keeps before stopping.
    private static final int WEB_SERVICE_MAX_DOWNLOAD_SIZE = 5 * 1024 * 1024;

    /**
     * The SIP IP cannot be updated more frequently than this interval.
     */
    private static final long SIP_IP_MIN_UPDATE_INTERVAL = 30 * 1000;

    // 12 * 60 * 60 * 1000 = 43,200,000 ms, which is 12 hours between calling code downloads.
    private static final long COUNTRY_CALLING_CODES_MIN_UPDATE_INTERVAL = 12 * 60 * 60 * 1000;
}//ServerUpdaterService
