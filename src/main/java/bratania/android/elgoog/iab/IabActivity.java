package bratania.android.elgoog.iab;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.jrae.JrAE;
import bratania.android.res.Ru;
import bratania.android.res.intents.ActivityBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * This activity provides utility methods with simple approach to the in-app billing system.
 */
public final class IabActivity extends Activity implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener {

    /**
     * Result codes start at RESULT_FIRST_USER and go up by one each, so none of them can clash
     * with RESULT_OK or RESULT_CANCELED. Adding a code anywhere but at the end shifts the values
     * of every code after it, and callers that stored those numbers would then read the wrong
     * outcome.
     */
    public final static int RESULT_NONE = Activity.RESULT_FIRST_USER, RESULT_NOT_FOUND = RESULT_NONE + 1,
            RESULT_EXISTED = RESULT_NOT_FOUND + 1, RESULT_ERROR = RESULT_EXISTED + 1,
            RESULT_DEV_PAYLOAD_VERIFICATION_FAILED = RESULT_ERROR + 1, RESULT_TIME_VERIFICATION_FAILED = RESULT_DEV_PAYLOAD_VERIFICATION_FAILED + 1;

    private static final String HB_TIME_VERIFICATION_SERVER = "https://time-server.example";

    private static final int REQ_PURCHASE_FLOW = 99;

    private static final String CLASSNAME = IabActivity.class.getName();

    /**
     * Purchase the only one item.
     *
     * <table border="1">
     * <thead>
     * <tr>
     * <th>Extra</th>
     * <th>Data type</th>
     * <th>Required</th>
     * <th>Long description</th>
     * <th>Set with</th>
     * <th>Get with</th>
     * <th>After calling...</th>
     * </tr>
     * </thead>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_LICENSE_KEY}</td>
     * <td rowspan="2">{@link String}</td>
     * <td rowspan="2">Yes</td>
     * <td>The license key, provided by Google.</td>
     * <td rowspan="2">{@link IntentBuilder#setLicenseKey(String)}</td>
     * <td rowspan="2">{@link Intent#getStringExtra(String)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td><strong>!!!</strong> Always change it in <strong>{@link #onCreate(Bundle)}</strong></td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_SKU}</td>
     * <td rowspan="2">{@link Sku}</td>
     * <td rowspan="2">Yes</td>
     * <td>The only SKU to be purchased.</td>
     * <td rowspan="2">{@link IntentBuilder#setSku(Sku)}</td>
     * <td rowspan="2">{@link Intent#getParcelableExtra(String)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td><strong>!!!</strong> Always change it in <strong>{@link #onCreate(Bundle)}</strong></td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_CONSUME_EXISTING_PURCHASE}</td>
     * <td rowspan="2">{@link boolean}</td>
     * <td rowspan="2">No. Default is {@code false}</td>
     * <td>Set to {@code true} if you want to consume the purchased item on the user's list.</td>
     * <td rowspan="2">{@link IntentBuilder#setConsumeExistingPurchase(boolean)}</td>
     * <td rowspan="2">{@link Intent#getBooleanExtra(String, boolean)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td><strong>!!!</strong> This flag must be set to {@code true} before the item is finally consumed but its state is
     * "purchased".</td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS}</td>
     * <td rowspan="2">{@link boolean}</td>
     * <td rowspan="2">No. Default is {@code false}</td>
     * <td>Set this flag to {@code true} if you don't want to verify developer payloads given by {@link Sku}s (e.g. the
     * application is being cracked).</td>
     * <td rowspan="2">{@link IntentBuilder#setDontVerifyDeveloperPayloads(boolean)}</td>
     * <td rowspan="2">{@link Intent#getBooleanExtra(String, boolean)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>Normally this flag should be set to {@code true} during a debugging time. <strong>If you forget to set this
     * flag back to {@code false}, your application might's be cracked and you might lose your revenue!</strong></td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_TIME_VERIFICATION_SERVER}</td>
     * <td rowspan="2">{@link String}</td>
     * <td rowspan="2">No. <strong>This is strongly recommended!</strong></td>
     * <td>The server that the activity will use to verify the current time. <strong>The purchase process will be failed if the
     * difference is larger than an accepted limit (1 day)</strong>. You might need to provide that data if your app is not signed
     * by the library maker.</td>
     * <td rowspan="2">{@link IntentBuilder#setTimeVerificationServer(String)}</td>
     * <td rowspan="2">{@link Intent#getStringExtra(String)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>This is a protection from cracking, because your opponent may just change the device time if he wants to purchase something in
     * your application.<br>
     * <strong>You cannot use this option unless your application has {@link Manifest.permission#INTERNET} permission.</strong></td>
     * </tr> </tbody>
     *
     * <tbody>
     * <tr>
     * <td rowspan="2">{@link #EXTRA_DONT_VERIFY_SERVER_TIME}</td>
     * <td rowspan="2">{@link boolean}</td>
     * <td rowspan="2">No. Default is {@code false}.</td>
     * <td>
     * Set this flag to {@code true} if you don't want to verify server time.
     * </td>
     * <td rowspan="2">{@link IntentBuilder#setDontVerifyServerTime(boolean)}</td>
     * <td rowspan="2">{@link Intent#getBooleanExtra(String, boolean)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>There is a possibility that your opponent may just change the device time if he wants to purchase something in your application.</td>
     * </tr>
     * </tbody>
     *
     * <p style="text-align:center;font-weight:bold">Possible {@link Activity#setResult(int) results}</p>
     * <ul style="padding-left:2em;list-style:none" id="possible_results">
     * <li>{@link #RESULT_EXISTED}: the item is already in the user's retail while
     * {@link #EXTRA_CONSUME_EXISTING_PURCHASE} is {@code false}.</li>
     * <li>{@link #RESULT_ERROR}: an error occurred with this purchase.</li>
     * <li>{@link #RESULT_DEV_PAYLOAD_VERIFICATION_FAILED}: developer payload verification failed.</li>
     * <li>{@link #RESULT_TIME_VERIFICATION_FAILED}: time verification failed.</li>
     * <li>{@link #RESULT_OK}: successful.</li>
     * </ul>
     *
     * <p>
     * <a href="#" onclick="hide_1('pseudo_code__launch_purchase');return false;">Show/hide pseudo code</a></p>
     * <span id="pseudo_code__launch_purchase" style="display:none;margin-left:2em">
     * <u>Pseudo code</u>
     * <ol style="list-style-type:decimal">
     * <li>Validate the {@link Intent}, throwing {@link IllegalArgumentException}s for invalid requests.</li>
     * <li>Set result to {@link Activity#RESULT_CANCELED}.</li>
     * <li>Verify time. <strong>If</strong> failure: finish with {@link #RESULT_TIME_VERIFICATION_FAILED}.</li>
     * <li>Set up {@link IabHelper}.</li>
     * <li><strong>If</strong> successful: query {@link Inventory} asynchronously.</li>
     * <li><strong>Else</strong>: finish with {@link #RESULT_ERROR}.</li>
     * <li>Wait for {@link #onQueryInventoryFinished(IabResult, Inventory)} to be called:</li>
     * <li><strong>If</strong> failure: finish with {@link #RESULT_ERROR}.</li>
     * <li><strong>If</strong> {@link #EXTRA_SKU} already has a {@link Purchase}:
     * <ul style="padding-left:2em;list-style:none">
     * <li>If {@link #EXTRA_CONSUME_EXISTING_PURCHASE} is {@code true} and the item was purchased before
     * {@link #EXTRA_CONSUME_IF_PURCHASE_BEFORE}: consume the item, waiting for
     * {@link #onConsumeFinished(Purchase, IabResult)} to start the purchase flow, or to finish with {@link #RESULT_ERROR}.</li>
     * <li><strong>Else</strong>: finish with {@link #RESULT_EXISTED}.</li></ul>
     * <li><strong>Else</strong>: start purchase flow. Wait for {@link #onIabPurchaseFinished(IabResult, Purchase)} to finish with
     * {@link #RESULT_OK}, {@link #RESULT_ERROR} or {@link #RESULT_DEV_PAYLOAD_VERIFICATION_FAILED}.</li>
     * </ol> </span>
     */
    public final static String ACTION_PURCHASE_ITEM = CLASSNAME + ".PURCHASE_ITEM";

    /**
     * Verify purchases for a list of items.
     *
     * <table border="1">
     * <thead>
     * <tr>
     * <th>Extra</th>
     * <th>Data type</th>
     * <th>Required</th>
     * <th>Long description</th>
     * <th>Set with</th>
     * <th>Get with</th>
     * <th>After calling...</th>
     * </tr>
     * </thead>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_LICENSE_KEY}</td>
     * <td rowspan="2">{@link String}</td>
     * <td rowspan="2">Yes</td>
     * <td>The license key, provided by Google.</td>
     * <td rowspan="2">{@link IntentBuilder#setLicenseKey(String)}</td>
     * <td rowspan="2">{@link Intent#getStringExtra(String)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td><strong>!!!</strong> Always change it in <strong>{@link #onCreate(Bundle)}</strong></td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_SKU_LIST}</td>
     * <td rowspan="2">{@link java.util.ArrayList} of {@link Sku}</td>
     * <td rowspan="2">Yes</td>
     * <td>The list of SKU to be verified.</td>
     * <td rowspan="2">{@link IntentBuilder#setSkuList(java.util.ArrayList)}</td>
     * <td rowspan="2">{@link Intent#getParcelableArrayListExtra(String)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>Make sure this list contains all items you want to verify.<br>
     * <strong>!!!</strong> Always change it in {@link #onCreate(Bundle)} (if changing is needed)</td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS}</td>
     * <td rowspan="2">{@link boolean}</td>
     * <td rowspan="2">No. Default is {@code false}</td>
     * <td>Set this flag to {@code true} if you don't want to verify developer payloads given by {@link Sku}s (e.g. the
     * application is being cracked).</td>
     * <td rowspan="2">{@link IntentBuilder#setDontVerifyDeveloperPayloads(boolean)}</td>
     * <td rowspan="2">{@link Intent#getBooleanExtra(String, boolean)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>Normally this flag should be set to {@code true} during a debugging time. <strong>If you forget to set this
     * flag back to {@code false}, your application might's be cracked and you might lose your revenue!</strong></td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_TIME_VERIFICATION_SERVER}</td>
     * <td rowspan="2">{@link String}</td>
     * <td rowspan="2">No. <strong>This is strongly recommended!</strong></td>
     * <td>The server that the activity will use to verify the current time. <strong>The purchase process will be failed if the
     * difference is larger than an accepted limit (1 day)</strong>. You might need to provide that data if your app is not signed
     * by the library maker.</td>
     * <td rowspan="2">{@link IntentBuilder#setTimeVerificationServer(String)}</td>
     * <td rowspan="2">{@link Intent#getStringExtra(String)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>This is a protection from cracking, because your opponent may just change the device time if he wants to purchase something in
     * your application.<br>
     * <strong>You cannot use this option unless your application has {@link Manifest.permission#INTERNET} permission.</strong></td>
     * </tr> </tbody>
     *
     * <tbody>
     * <tr>
     * <td rowspan="2">{@link #EXTRA_DONT_VERIFY_SERVER_TIME}</td>
     * <td rowspan="2">{@link boolean}</td>
     * <td rowspan="2">No. Default is {@code false}.</td>
     * <td>
     * Set this flag to {@code true} if you don't want to verify server time.
     * </td>
     * <td rowspan="2">{@link IntentBuilder#setDontVerifyServerTime(boolean)}</td>
     * <td rowspan="2">{@link Intent#getBooleanExtra(String, boolean)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>There is a possibility that your opponent may just change the device time if he wants to purchase something in your application.</td>
     * </tr>
     * </tbody>
     *
     * <p style="text-align:center;font-weight:bold">Possible {@link Activity#setResult(int) results}</p>
     * <ul style="padding-left:2em;list-style:none" id="possible_results">
     * <li>{@link Activity#RESULT_OK}: one or more items were verified. {@link #EXTRA_SKU_LIST} is a list of verified {@link Sku}s.</li>
     * <li>{@link #RESULT_NOT_FOUND}: none of the items was verified.</li>
     * <li>{@link #RESULT_ERROR}: an error occurred with this request.</li>
     * <li>{@link #RESULT_TIME_VERIFICATION_FAILED}: time verification failed.</li>
     * </ul>
     *
     * <p>
     * <a href="#" onclick="hide_1('pseudo_code__verify_purchases');return false;">Show/hide pseudo code</a></p>
     * <span id="pseudo_code__verify_purchases" style="display:none;margin-left:2em">
     * <u>Pseudo code</u>
     * <ol style="list-style-type:decimal">
     * <li>Validate the {@link Intent}, throwing {@link IllegalArgumentException}s for invalid requests.</li>
     * <li>Set result to {@link Activity#RESULT_CANCELED}.</li>
     * <li>Verify time. <strong>If</strong> failure: finish with {@link #RESULT_TIME_VERIFICATION_FAILED}.</li>
     * <li>Set up {@link IabHelper}.</li>
     * <li><strong>If</strong> successful: query {@link Inventory} asynchronously.</li>
     * <li><strong>Else</strong>: finish with {@link #RESULT_ERROR}.</li>
     * <li>Wait for {@link #onQueryInventoryFinished(IabResult, Inventory)} to be called:</li>
     * <li><strong>If</strong> failure: finish with {@link #RESULT_ERROR}.</li>
     * <li><strong>If</strong> one or more items were verified: finish with {@link Activity#RESULT_OK}, adding list of verified
     * {@link Sku}s to result {@link Intent}.</li>
     * <li><strong>Else</strong>: finish with {@link #RESULT_NOT_FOUND}.</li>
     * </ol> </span>
     */
    public final static String ACTION_VERIFY_PURCHASES = CLASSNAME + ".VERIFY_PURCHASES";

    /**
     * Consume a purchased item.
     *
     * <table border="1">
     * <thead>
     * <tr>
     * <th>Extra</th>
     * <th>Data type</th>
     * <th>Required</th>
     * <th>Long description</th>
     * <th>Set with</th>
     * <th>Get with</th>
     * <th>After calling...</th>
     * </tr>
     * </thead>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_LICENSE_KEY}</td>
     * <td rowspan="2">{@link String}</td>
     * <td rowspan="2">Yes</td>
     * <td>The license key, provided by Google.</td>
     * <td rowspan="2">{@link IntentBuilder#setLicenseKey(String)}</td>
     * <td rowspan="2">{@link Intent#getStringExtra(String)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td><strong>!!!</strong> Always change it in <strong>{@link #onCreate(Bundle)}</strong></td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_SKU}</td>
     * <td rowspan="2">{@link Sku}</td>
     * <td rowspan="2">Yes</td>
     * <td>The SKU to be consumed.</td>
     * <td rowspan="2">{@link IntentBuilder#setSku(Sku)}</td>
     * <td rowspan="2">{@link Intent#getParcelableExtra(String)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td><strong>!!!</strong> Always change it in <strong>{@link #onCreate(Bundle)}</strong></td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS}</td>
     * <td rowspan="2">{@link boolean}</td>
     * <td rowspan="2">No. Default is {@code false}</td>
     * <td>Set this flag to {@code true} if you don't want to verify developer payloads given by {@link Sku}s (e.g. the
     * application is being cracked).</td>
     * <td rowspan="2">{@link IntentBuilder#setDontVerifyDeveloperPayloads(boolean)}</td>
     * <td rowspan="2">{@link Intent#getBooleanExtra(String, boolean)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>Normally this flag should be set to {@code true} during a debugging time. <strong>If you forget to set this
     * flag back to {@code false}, your application might's be cracked and you might lose your revenue!</strong></td>
     * </tr>
     * </tbody>
     *
     * <tbody> <tr>
     * <td rowspan="2">{@link #EXTRA_TIME_VERIFICATION_SERVER}</td>
     * <td rowspan="2">{@link String}</td>
     * <td rowspan="2">No. <strong>This is strongly recommended!</strong></td>
     * <td>The server that the activity will use to verify the current time. <strong>The purchase process will be failed if the
     * difference is larger than an accepted limit (1 day)</strong>. You might need to provide that data if your app is not signed
     * by the library maker.</td>
     * <td rowspan="2">{@link IntentBuilder#setTimeVerificationServer(String)}</td>
     * <td rowspan="2">{@link Intent#getStringExtra(String)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>This is a protection from cracking, because your opponent may just change the device time if he wants to purchase something in
     * your application.<br>
     * <strong>You cannot use this option unless your application has {@link Manifest.permission#INTERNET} permission.</strong></td>
     * </tr> </tbody>
     *
     * <tbody>
     * <tr>
     * <td rowspan="2">{@link #EXTRA_DONT_VERIFY_SERVER_TIME}</td>
     * <td rowspan="2">{@link boolean}</td>
     * <td rowspan="2">No. Default is {@code false}.</td>
     * <td>
     * Set this flag to {@code true} if you don't want to verify server time.
     * </td>
     * <td rowspan="2">{@link IntentBuilder#setDontVerifyServerTime(boolean)}</td>
     * <td rowspan="2">{@link Intent#getBooleanExtra(String, boolean)}</td>
     * <td>{@link #onResume()}</td>
     * </tr>
     * <tr>
     * <td>There is a possibility that your opponent may just change the device time if he wants to purchase something in your application.</td>
     * </tr>
     * </tbody>
     *
     * <p style="text-align:center;font-weight:bold">Possible {@link Activity#setResult(int) results}</p>
     * <ul style="padding-left:2em;list-style:none" id="possible_results">
     * <li>{@link Activity#RESULT_OK}: the item was consumed.</li>
     * <li>{@link #RESULT_NONE}: the item was not purchased before {@link #EXTRA_CONSUME_IF_PURCHASE_BEFORE}, so it was not consumed.</li>
     * <li>{@link #RESULT_NOT_FOUND}: the item can't be found in the user's purchases.</li>
     * <li>{@link #RESULT_ERROR}: an error occurred with this request.</li>
     * <li>{@link #RESULT_TIME_VERIFICATION_FAILED}: time verification failed.</li>
     * </ul>
     *
     * <p>
     * <a href="#" onclick="hide_1('pseudo_code__consume_purchase');return false;">Show/hide pseudo code</a></p>
     * <span id="pseudo_code__consume_purchase" style="display:none;margin-left:2em">
     * <u>Pseudo code</u>
     * <ol style="list-style-type:decimal">
     * <li>Validate the {@link Intent}, throwing {@link IllegalArgumentException}s for invalid requests.</li>
     * <li>Set result to {@link Activity#RESULT_CANCELED}.</li>
     * <li>Verify time. <strong>If</strong> failure: finish with {@link #RESULT_TIME_VERIFICATION_FAILED}.</li>
     * <li>Set up {@link IabHelper}.</li>
     * <li><strong>If</strong> successful: query {@link Inventory} asynchronously.</li>
     * <li><strong>Else</strong>: finish with {@link #RESULT_ERROR}.</li>
     * <li>Wait for {@link #onQueryInventoryFinished(IabResult, Inventory)} to be called:</li>
     * <li><strong>If</strong> failure: finish with {@link #RESULT_ERROR}.</li>
     * <li><strong>If</strong> the item was purchased:
     * <ul style="padding-left:2em;list-style:none">
     * <li>If it was purchased before {@link #EXTRA_CONSUME_IF_PURCHASE_BEFORE}: consume it, then finish with
     * {@link Activity#RESULT_OK} or {@link #RESULT_ERROR}.</li>
     * <li><strong>Else</strong>: finish with {@link #RESULT_NONE}.</li></ul>
     * <li><strong>Else</strong> the item isn't purchased: finish with {@link #RESULT_NOT_FOUND}.</li>
     * </ol> </span>
     */
    public final static String ACTION_CONSUME_PURCHASE = CLASSNAME + ".CONSUME_PURCHASE";

    @Param(dataTypes = String.class, required = true, type = Param.Type.INPUT)
    public final static String EXTRA_LICENSE_KEY = CLASSNAME + ".LICENSE_KEY";

    /**
     * The only SKU to be purchasing.
     */
    @Param(dataTypes = Sku.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_SKU = CLASSNAME + ".SKU";

    /**
     * A list of SKU that can be verified.
     */
    @Param(dataTypes = ArrayList.class, itemDataTypes = Sku.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_SKU_LIST = CLASSNAME + ".SKU_LIST";

    /**
     * Set this flag to {@code true} if you want to consume existing purchase.
     *
     * @see IntentBuilder#setConsumeExistingPurchase(boolean)
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_CONSUME_EXISTING_PURCHASE = CLASSNAME + ".CONSUME_EXISTING_PURCHASE";

    /**
     * Consume the item on the user's list if it was purchased <strong>before</strong> this time.
     * <br>
     * Default is {@link Long#MAX_VALUE}.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_CONSUME_IF_PURCHASE_BEFORE = CLASSNAME + ".CONSUME_IF_PURCHASE_BEFORE";

    /**
     * Set this flag to {@code true} if you don't want to verify developer payloads of {@link Purchase}s, e.g. for the
     * purposes of debugging.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS = CLASSNAME + ".DONT_VERIFY_DEVELOPER_PAYLOADS";

    /**
     * You can specify your own time verification server. If your application is not signed by the library maker, you
     * need to provide this value, for example:
     * <ul style="padding-left:2em;list-style:none">
     * <li>Google service: https://google.com</li>
     * </ul>
     *
     * @see #EXTRA_DONT_VERIFY_SERVER_TIME
     */
    @Param(dataTypes = String.class, type = Param.Type.INPUT)
    public static final String EXTRA_TIME_VERIFICATION_SERVER = CLASSNAME + ".TIME_VERIFICATION_SERVER";

    /**
     * Set this flag to {@code true} to disable time verification.
     * <br>
     * <strong>This is strongly recommended that you should not set this flag to {@code true} to protect your products
     * from cracking.</strong>
     *
     * @see #EXTRA_TIME_VERIFICATION_SERVER
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_DONT_VERIFY_SERVER_TIME = CLASSNAME + ".DONT_VERIFY_SERVER_TIME";

    /**
     * SHA-512 fingerprints of the library maker's signing certificates.
     */
    private static final String[] HB_PUBLIC_CERTS_AS_SHA512S = new String[]{
            "ea:91:53:24:a3:52:24:8d:82:a2:bc:e1:bf:55:8e:65:3c:11:9b:3c:fe:83:76:32:8e:ce:28:68:1e:d2:34:f9:ca:82:48:e6:c6:0e:ff:52:2a:0d:67:b5:8a:d2:f9:52:77:f6:c8:7d:42:50:cf:72:6b:92:3b:7c:40:8f:68:98",
            "79:98:87:1f:8f:e5:97:55:00:20:97:cd:40:d4:5b:f7:9d:68:84:34:e8:df:21:bd:4c:1b:75:93:8d:12:73:df:f4:e2:7c:65:69:0c:31:e0:16:e2:72:3f:94:b7:cf:56:bb:fe:8b:2e:18:95:b3:0b:33:2e:6e:9d:15:ed:1d:26",
            "df:09:e1:01:6c:11:bb:12:47:70:fe:5a:a5:c5:e4:2e:44:50:7c:71:a4:3b:d4:58:3d:bf:dd:ff:ae:2b:02:5b:e0:27:ba:94:49:b6:5a:b1:e0:58:f4:6b:7e:71:db:ee:fb:e0:55:68:f6:b8:16:0f:9e:7a:c0:02:ec:ab:6c:3c"};

    private IabHelper iabHelper;

    /** {@link #ACTION_PURCHASE_ITEM} and {@link #ACTION_CONSUME_PURCHASE}. */
    private Sku sku;
    /** {@link #ACTION_VERIFY_PURCHASES}. */
    private ArrayList<Sku> skuList;

    private AsyncTask<Void, Void, Boolean> timeVerifyingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Validating the intent
         */
        String action = getIntent().getAction();
        if (ACTION_PURCHASE_ITEM.equals(action)) {
            // Validation throws inside onCreate, before any result is set, so a malformed intent
            // crashes the activity rather than returning an error code.
            sku = getIntent().getParcelableExtra(EXTRA_SKU);
            /*
             * Validate.
             */
            if (sku == null)
                throw new IllegalArgumentException("Missing SKU");

        } else if (ACTION_VERIFY_PURCHASES.equals(action)) {
            skuList = getIntent().getParcelableArrayListExtra(EXTRA_SKU_LIST);
            /*
             * Validate.
             */
            if (skuList == null || skuList.isEmpty())
                throw new IllegalArgumentException("Missing SKU list");

        } else if (ACTION_CONSUME_PURCHASE.equals(action)) {
            sku = getIntent().getParcelableExtra(EXTRA_SKU);
            /*
             * Validate.
             */
            if (sku == null)
                throw new IllegalArgumentException("Missing SKU");

        } else
            throw new IllegalArgumentException("Please use one of supported actions");


        // Touching outside the dialog would otherwise finish the activity partway through the
        // flow, leaving only the default canceled result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setFinishOnTouchOutside(false);

        setContentView(R.layout.elgoog_iab_ca6d0d5f__activity__iab);
        /*
         * Set result just in case it fails.
         */
        Intent dataIntent = new Intent();
        // Only ACTION_VERIFY_PURCHASES leaves sku null. That action gets an empty list, so callers
        // always find one of the two extras in the result.
        if (sku != null)
            dataIntent.putExtra(EXTRA_SKU, sku);
        else
            dataIntent.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<Sku>());
        // This placeholder result is what the caller receives if the activity ends before any
        // later step sets its own result.
        setResult(Activity.RESULT_CANCELED, dataIntent);


        /*
         * Verify time.
         */
        timeVerifyingTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                /* Should we check time? */
                if (getIntent().getBooleanExtra(EXTRA_DONT_VERIFY_SERVER_TIME, false))
                    return true;

                /* Permission check */
                if (!Ru.hasPermissions(IabActivity.this, Manifest.permission.INTERNET))
                    return false;

                /* Since it may take time to connect in bad network situation */
                final int TIMEOUT = 30000;

                // ret stays false unless the date comparison actually runs.
                boolean ret = false;

                String backupServer = null;
                // The signature check only runs when no server extra was given at all. An extra
                // that is present but empty skips this block and then fails at the isEmpty check
                // below.
                if (!getIntent().hasExtra(EXTRA_TIME_VERIFICATION_SERVER)) {
                    /*
                     * If user didn't provide, check for application signature to make sure it's the library maker's.
                     * Otherwise return false.
                     */
                    try {
                        String myCertAsSha512 = JrAE.hexDigestAsFingerprint("SHA-512",
                                JrAE.getFirstSignature(IabActivity.this));
                        boolean compatible = false;
                        // The fingerprint strings must match exactly, including case and colons,
                        // because equals() is used. The first match ends the loop.
                        for (String cert : HB_PUBLIC_CERTS_AS_SHA512S) {
                            if (myCertAsSha512.equals(cert)) {
                                compatible = true;
                                break;
                            }
                        }
                        if (!compatible) {
                            Log.e(ElgoogIab.TAG, CLASSNAME
                                    + " >> Your app is not Orion Studio's, please provide your own time verification server.");
                            return false;
                        }
                        backupServer = HB_TIME_VERIFICATION_SERVER;

                    } catch (Throwable e) {
                        Log.e(ElgoogIab.TAG, e.getMessage(), e);
                        return false;
                    }
                }//if (!getIntent().hasExtra(EXTRA_TIME_VERIFICATION_SERVER))

                try {
                    /*
                     * Server time can be fetched via a HEAD request.
                     */
                    String strUrl = backupServer != null ? backupServer : getIntent()
                            .getStringExtra(EXTRA_TIME_VERIFICATION_SERVER);

                    // An empty URL is reported as a verification failure, not thrown as an
                    // exception.
                    if (TextUtils.isEmpty(strUrl))
                        return false;

                    HttpURLConnection httpCon = (HttpURLConnection) new URL(strUrl).openConnection();
                    /* Since it may take time to connect in bad network situation */
                    httpCon.setConnectTimeout(TIMEOUT);
                    httpCon.setReadTimeout(TIMEOUT);
                    // A HEAD request is enough to get the Date header without downloading a body.
                    httpCon.setRequestMethod("HEAD");
                    try {
                        httpCon.connect();
                        /* Compare date */
                        long serverDate = httpCon.getDate(), localDate = System.currentTimeMillis();
                        Log.i(ElgoogIab.TAG, CLASSNAME + " >> server date: " + new Date(serverDate) + " | local date: "
                                + new Date(localDate));
                        // A device clock that is up to AlarmManager.INTERVAL_DAY (86,400,000 ms)
                        // ahead of or behind the server passes. For example, a local clock 23
                        // hours ahead passes, while one 25 hours ahead fails.
                        ret = Math.abs(localDate - serverDate) <= AlarmManager.INTERVAL_DAY;

                    } finally {
                        // The connection is released even if reading the date throws. The outer
                        // catch then turns that failure into false.
                        httpCon.disconnect();
                    }

                } catch (Throwable e) {
                    Log.e(ElgoogIab.TAG, e.getMessage(), e);
                    ret = false;
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // A task that was cancelled, for example by onDestroy, or a null result is treated
                // the same as a failed verification. This branch then sets
                // RESULT_TIME_VERIFICATION_FAILED and finishes.
                if (!isCancelled() && Boolean.TRUE.equals(result)) {
                    /*
                     * Time verification succeeded.
                     */
                    /*
                     * Init in-app billing.
                     */
                    if (!isFinishing()) {
                        iabHelper = new IabHelper(IabActivity.this,
                                /* licenseKey = */getIntent().getStringExtra(EXTRA_LICENSE_KEY));
                        iabHelper.enableDebugLogging(false);
                        iabHelper.startSetup(IabActivity.this);
                    }
                } else {
                    /*
                     * Time verification failed: create the result intent with RESULT_TIME_VERIFICATION_FAILED.
                     */
                    Intent dataIntent = new Intent();
                    if (sku != null)
                        dataIntent.putExtra(EXTRA_SKU, sku);
                    else
                        dataIntent.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<Sku>());
                    setResult(RESULT_TIME_VERIFICATION_FAILED, dataIntent);
                    /* Finish. */
                    finish();
                }
            }
        };//timeVerifyingTask
        // From Honeycomb on, plain execute() runs tasks one after another on a single thread. The
        // thread pool lets this network call, which can take up to 30 s to connect and 30 s to
        // read, run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            timeVerifyingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            timeVerifyingTask.execute();
    }//onCreate()

    /**
     * handleActivityResult returns false for request codes it does not own, and those results are
     * passed on to the superclass. Before setup, iabHelper is null, so every result is passed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * Let the helper handle the purchase flow result first.
         */
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }//onActivityResult()

    @Override
    protected void onDestroy() {
        // Cancelling makes onPostExecute skip the billing setup for an activity that is already
        // gone.
        if (timeVerifyingTask != null)
            timeVerifyingTask.cancel(true);
        if (iabHelper != null)
            try {
                // Any failure from dispose() is only logged so that super.onDestroy() still runs.
                // iabHelper is cleared only if dispose() succeeds.
                iabHelper.dispose();
                iabHelper = null;

            } catch (Throwable e) {
                Log.d(ElgoogIab.TAG, e.getMessage(), e);
            }

        super.onDestroy();
    }//onDestroy

    @Override
    public void onIabSetupFinished(IabResult result) {
        // This callback is only reached after startSetup in onPostExecute, so iabHelper is
        // non-null here.
        if (result.isSuccess())
            iabHelper.queryInventoryAsync(this);
        else {
            Intent dataIntent = new Intent();
            if (sku != null)
                dataIntent.putExtra(EXTRA_SKU, sku);
            else
                dataIntent.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<Sku>());
            setResult(RESULT_ERROR, dataIntent);
            finish();
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // After onDestroy has cleared the helper, late inventory callbacks are ignored and no
        // result is changed.
        if (iabHelper != null)
            if (result.isFailure()) {
                Intent dataIntent = new Intent();
                if (sku != null)
                    dataIntent.putExtra(EXTRA_SKU, sku);
                else
                    dataIntent.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<Sku>());
                setResult(RESULT_ERROR, dataIntent);
                finish();

            } else {
                boolean dontVerifyDevPayload = getIntent().getBooleanExtra(EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS, false),
                        purchased = false;
                Purchase purchase = null;
                ArrayList<Sku> verifiedSkuList = null;

                if (sku != null) {
                    purchase = inventory.getPurchase(sku.id);
                    /*
                     * If the purchase exists, verify user's signature.
                     */
                    purchased = purchase != null
                            && (dontVerifyDevPayload || sku.verifyDeveloperPayload(purchase.getDeveloperPayload()));
                    if (purchased)
                        sku.purchase = purchase;

                } else
                    /* If there are more than one items, request is only valid for purchases-verifying. */
                    for (Sku s : skuList) {
                        purchase = inventory.getPurchase(s.id);
                        if (purchase != null
                                && (dontVerifyDevPayload || s.verifyDeveloperPayload(purchase.getDeveloperPayload()))) {
                            purchased = true;
                            s.purchase = purchase;
                            // The list is only created when the first item verifies. If purchased
                            // is true, it is non-null by the time RESULT_OK sends it.
                            if (verifiedSkuList == null)
                                verifiedSkuList = new ArrayList<>();
                            verifiedSkuList.add(s);
                        }
                    }

                String action = getIntent().getAction();
                // The default of Long.MAX_VALUE makes every purchase time count as "before", so
                // consuming is not limited unless the caller sets this extra.
                long consumeIfBefore = getIntent().getLongExtra(EXTRA_CONSUME_IF_PURCHASE_BEFORE, Long.MAX_VALUE);
                // The purchase passed to consumeAsync is the last one found. For single-SKU
                // actions that is the purchase for sku.
                if (purchased)
                    if (ACTION_PURCHASE_ITEM.equals(action))
                        if (getIntent().getBooleanExtra(EXTRA_CONSUME_EXISTING_PURCHASE, false)
                                && consumeIfBefore > sku.purchase.getPurchaseTime())
                            iabHelper.consumeAsync(purchase, this);
                        else {
                            setResult(RESULT_EXISTED, new Intent().putExtra(EXTRA_SKU, sku));
                            finish();
                        }
                    else if (ACTION_CONSUME_PURCHASE.equals(action))
                        if (consumeIfBefore > sku.purchase.getPurchaseTime())
                            iabHelper.consumeAsync(purchase, this);
                        else {
                            /*
                             * The purchase is not older than EXTRA_CONSUME_IF_PURCHASE_BEFORE, so no need to
                             * consume.
                             */
                            setResult(RESULT_NONE, new Intent().putExtra(EXTRA_SKU, sku));
                            finish();
                        }

                    else if (ACTION_VERIFY_PURCHASES.equals(action)) {
                        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_SKU_LIST, verifiedSkuList));
                        finish();

                    } else
                        ; /* Nothing */

                else if (ACTION_PURCHASE_ITEM.equals(action))
                    iabHelper.launchPurchaseFlow(this, sku.id, REQ_PURCHASE_FLOW, this, sku.generateDeveloperPayload());
                else if (ACTION_VERIFY_PURCHASES.equals(action)) {
                    // This call sets no data intent, so the result keeps no SKU list extra, unlike
                    // the canceled default.
                    setResult(RESULT_NOT_FOUND);
                    finish();

                } else if (ACTION_CONSUME_PURCHASE.equals(action)) {
                    setResult(RESULT_NOT_FOUND, new Intent().putExtra(EXTRA_SKU, sku));
                    finish();
                }
            }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (iabHelper != null) {
            // The purchase may be null on failure. It is still stored so that the caller gets back
            // the same sku object.
            if (sku != null)
                sku.purchase = purchase;
            Intent dataIntent = new Intent().putExtra(EXTRA_SKU, sku);
            if (result.isFailure()) {
                setResult(RESULT_ERROR, dataIntent);
                finish();
            } else {// if (result.isSuccess())
                boolean dontVerifyDevPayload = getIntent().getBooleanExtra(EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS, false);
                /*
                 * Normally the user has paid successfully, this verification is for crack prevention.
                 */
                if (dontVerifyDevPayload || sku.verifyDeveloperPayload(purchase.getDeveloperPayload())) {
                    // If the payload passes but the returned SKU id differs, no result is set and
                    // the activity stays open with the earlier result.
                    if (TextUtils.equals(sku.id, purchase.getSku())) {
                        setResult(RESULT_OK, dataIntent);
                        finish();
                    }
                } /* The user pays but developer payload is invalid, set result with RESULT_DEV_PAYLOAD_VERIFICATION_FAILED. */
                else {
                    setResult(RESULT_DEV_PAYLOAD_VERIFICATION_FAILED, dataIntent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // A consume is only started for PURCHASE_ITEM or CONSUME_PURCHASE, so VERIFY_PURCHASES
        // never reaches this callback.
        String action = getIntent().getAction();
        Intent dataIntent = new Intent().putExtra(EXTRA_SKU, sku);
        if (ACTION_PURCHASE_ITEM.equals(action)) {
            /*
             * If we were consuming to purchase the item, launch the purchase flow if succeeded.
             */
            if (result.isSuccess())
                iabHelper.launchPurchaseFlow(this, sku.id, REQ_PURCHASE_FLOW, this, sku.generateDeveloperPayload());
            else {
                setResult(RESULT_ERROR, dataIntent);
                finish();// Fail!!!
            }

        } else if (ACTION_CONSUME_PURCHASE.equals(action)) {
            // A failed consume reports RESULT_ERROR, while a successful one reports RESULT_OK.
            setResult(result.isSuccess() ? Activity.RESULT_OK : RESULT_ERROR, dataIntent);
            finish();
        }
    }

    /**
     * Helper to create intent builder for {@link IabActivity}.
     */
    public static final class IntentBuilder extends ActivityBuilder {

        /**
         * Create a builder for {@link #ACTION_PURCHASE_ITEM}.
         */
        @NonNull
        public final static IntentBuilder newPurchase(@NonNull Context context, @NonNull String licenseKey,
                                                      @NonNull Sku sku) {
            // The returned builder carries only the required extras. Optional flags keep their
            // defaults unless set.
            return new IntentBuilder(context, ACTION_PURCHASE_ITEM)
                    .setLicenseKey(licenseKey)
                    .setSku(sku);
        }

        /**
         * Create a builder for {@link #ACTION_VERIFY_PURCHASES}.
         */
        @NonNull
        public final static IntentBuilder newPurchasesVerifier(@NonNull Context context, @NonNull String licenseKey,
                                                               @NonNull ArrayList<Sku> skuList) {
            return new IntentBuilder(context, ACTION_VERIFY_PURCHASES)
                    .setLicenseKey(licenseKey)
                    .setSkuList(skuList);
        }

        /**
         * Create a builder for {@link #ACTION_CONSUME_PURCHASE}.
         */
        @NonNull
        public final static IntentBuilder newPurchaseConsumer(@NonNull Context context, @NonNull String licenseKey,
                                                              @NonNull Sku sku) {
            return new IntentBuilder(context, ACTION_CONSUME_PURCHASE)
                    .setLicenseKey(licenseKey)
                    .setSku(sku);
        }

        /**
         * Every builder targets IabActivity explicitly, with the action set and no data URI.
         */
        private IntentBuilder(@NonNull Context context, @Nullable String action) {
            super(context, new Intent(action, null, context, IabActivity.class));
        }

        /**
         * Sets the license key.
         *
         * @see #EXTRA_LICENSE_KEY
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setLicenseKey(@NonNull String licenseKey) {
            // Through a generic return type, calls can be chained and the result taken as the
            // caller's subclass type without a cast at the call site.
            getIntent().putExtra(EXTRA_LICENSE_KEY, licenseKey);
            return (T) this;
        }

        /**
         * Sets an {@link Sku} to {@link #EXTRA_SKU}. You can only use it with {@link #ACTION_CONSUME_PURCHASE} and {@link
         * #ACTION_PURCHASE_ITEM} action.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setSku(@NonNull Sku sku) {
            getIntent().putExtra(EXTRA_SKU, sku);
            return (T) this;
        }

        /**
         * Sets an {@link Sku} list to {@link #EXTRA_SKU_LIST}. You can only use it with {@link #ACTION_VERIFY_PURCHASES}.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setSkuList(@NonNull ArrayList<Sku> skuList) {
            getIntent().putParcelableArrayListExtra(EXTRA_SKU_LIST, skuList);
            return (T) this;
        }

        /**
         * Sets the mode for consuming.
         *
         * @see #EXTRA_CONSUME_EXISTING_PURCHASE
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setConsumeExistingPurchase(boolean flag) {
            getIntent().putExtra(EXTRA_CONSUME_EXISTING_PURCHASE, flag);
            return (T) this;
        }

        /**
         * Don't verify developer payloads while checking purchases and purchasing an item.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setDontVerifyDeveloperPayloads(boolean flag) {
            getIntent().putExtra(EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS, flag);
            return (T) this;
        }

        /**
         * Consume the item if it's been purchased before a moment.
         *
         * @param millis a time in {@link System#currentTimeMillis()} format.
         * @see #EXTRA_CONSUME_IF_PURCHASE_BEFORE
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setConsumeIfPurchaseBefore(long millis) {
            // The value is compared against Purchase.getPurchaseTime(), so it should be in the
            // same milliseconds-since-epoch form.
            getIntent().putExtra(EXTRA_CONSUME_IF_PURCHASE_BEFORE, millis);
            return (T) this;
        }

        /**
         * Set the time verification server.
         *
         * @param url the URL of the server to verify time.
         * @see #EXTRA_TIME_VERIFICATION_SERVER
         * @see #setDontVerifyServerTime(boolean)
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setTimeVerificationServer(@Nullable String url) {
            // Passing null removes the extra instead of storing a null value. This matters because
            // onCreate's task checks hasExtra and not the value.
            if (url != null)
                getIntent().putExtra(EXTRA_TIME_VERIFICATION_SERVER, url);
            else
                getIntent().removeExtra(EXTRA_TIME_VERIFICATION_SERVER);
            return (T) this;
        }

        /**
         * Set this flag to {@code true} to disable time verification.
         * <br>
         * <strong>This is strongly recommended that you should not set this flag to {@code true} to protect your products
         * from cracking.</strong>
         *
         * @see #EXTRA_DONT_VERIFY_SERVER_TIME
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setDontVerifyServerTime(boolean flag) {
            getIntent().putExtra(EXTRA_DONT_VERIFY_SERVER_TIME, flag);
            return (T) this;
        }
    }//class IntentBuilder
}
