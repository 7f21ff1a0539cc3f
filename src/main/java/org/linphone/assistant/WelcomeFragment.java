/*
 * Welcome screen of the assistant: it routes button clicks to AssistantActivity screens and offers
 * an account top-up purchase. The top-up button is shown only when getUserAccountId finds a user
 * name on the default proxy config; visibility is rechecked in every onStart. Clicking it lists
 * Sku prices in a single-choice dialog, and choosing one starts an IabActivity purchase. A
 * successful result inserts an order row into OrdersProvider with the sku, order id, purchase
 * time, placeholder phone and email and the account user name, then starts the orders notifier;
 * any other result shows the failure message with its code.
 */
package org.linphone.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.providers.OrdersProvider;
import app.services.ServerUpdaterService;
import app.utils.GooglePlayStore;
import app.utils.Sku;

import bratania.android.elgoog.iab.IabActivity;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.Nullable;

import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Assistant welcome.
 */
public class WelcomeFragment extends Fragment implements View.OnClickListener {
  private static final String CLASSNAME = WelcomeFragment.class.getName();
  /**
   * The request code ties the purchase started in onClick to the branch in onActivityResult.
   */
  private static final int REQ_RECHARGE_ACCOUNT = 0;

  private Button createAccount, logLinphoneAccount, logGenericAccount, remoteProvisioning;
  private View buttonRechargeAccount;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.assistant_welcome, container, false);

    createAccount = view.findViewById(R.id.create_account);
    createAccount.setOnClickListener(this);

    logLinphoneAccount = view.findViewById(R.id.login_linphone);
    // A resource flag hides the login wizard. Otherwise the button stays visible but is disabled,
    // with no click listener, once a default proxy config exists.
    if (getResources().getBoolean(R.bool.hide_linphone_accounts_wizard)) {
      logLinphoneAccount.setVisibility(View.GONE);
    } else {
      LinphoneProxyConfig prxCfg = LinphoneManager.getLc().getDefaultProxyConfig();
      if (prxCfg != null) {
        logLinphoneAccount.setEnabled(false);
      } else {
        logLinphoneAccount.setOnClickListener(this);
      }
    }

    logGenericAccount = view.findViewById(R.id.login_generic);
    // The generic login button is hidden unconditionally.
    logGenericAccount.setVisibility(View.GONE);

    remoteProvisioning = view.findViewById(R.id.remote_provisioning);
    if (!getResources().getBoolean(R.bool.hide_remote_provisioning_in_wizard)) {
    }
    // Remote provisioning is hidden whatever the resource flag says.
    remoteProvisioning.setVisibility(View.GONE);

    buttonRechargeAccount = view.findViewById(R.id.button__recharge_account);
    buttonRechargeAccount.setOnClickListener(this);

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Checking in onStart rather than onCreateView means an account configured while this fragment
    // was stopped shows the button when it returns.
    buttonRechargeAccount.setVisibility(TextUtils.isEmpty(getUserAccountId()) ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQ_RECHARGE_ACCOUNT:
        Log.d("TEL_4B8A5CCB_11", CLASSNAME + "#onActivityResult() >> REQ_RECHARGE_ACCOUNT ::: resultCode=" + resultCode);
        switch (resultCode) {
          case Activity.RESULT_OK:
            final Sku sku = data.getParcelableExtra(IabActivity.EXTRA_SKU);
            String orderId = sku.purchase.getOrderId();
            // The recharge flow has no form, so phone and email get this "not available" string
            // instead of real values.
            final String text_na = getString(R.string.short_text__na);
            final ContentValues cv = new ContentValues();
            cv.put("sku_id", sku.id);
            // An empty order id becomes "TEST:" plus the current epoch milliseconds, as in the
            // account creator flow.
            if (TextUtils.isEmpty(orderId))
              orderId = "TEST:" + System.currentTimeMillis();
            cv.put("order_id", orderId);
            cv.put("create_time", sku.purchase.getPurchaseTime());
            cv.put("phone_number", text_na);
            cv.put("email", text_na);
            // The user name is read again at result time, so it can be null if no account name is
            // available by then.
            cv.put("user_account_id", getUserAccountId());
            getActivity().getContentResolver().insert(
                SimpleContract.getContentUri(getActivity(), OrdersProvider.class, OrdersProvider.Orders.class),
                cv
            );

            ServerUpdaterService.IntentBuilder.newOrdersNotifier(getActivity()).start();

            new AlertDialog.Builder(getActivity())
                .setMessage(Ru.fromHtml(getActivity(), R.string.html__msg__thanks_for_purchase__verify))
                .setPositiveButton(android.R.string.ok, null).show();
            break;

          default:
            new AlertDialog.Builder(getActivity())
                .setMessage(Ru.fromHtml(
                    getActivity(),
                    R.string.phtml__failed__processing_payment,
                    resultCode
                )).setPositiveButton(android.R.string.ok, null).show();
            break;
        }
        break;
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();

    if (id == R.id.login_generic) {
      AssistantActivity.instance().displayLoginGeneric();
    } else if (id == R.id.login_linphone) {
      AssistantActivity.instance().displayLoginLinphone();
    } else if (id == R.id.create_account) {
      AssistantActivity.instance().displayCreateAccount();
    } else if (id == R.id.remote_provisioning) {
      AssistantActivity.instance().displayRemoteProvisioning();
    } else if (id == R.id.button__recharge_account) {
      // The prices array is filled in list order, so the dialog's "which" index maps straight back
      // to skus.get(which).
      final List<Sku> skus = Sku.toArrayList();
      final CharSequence[] prices = new CharSequence[skus.size()];
      for (int i = 0; i < skus.size(); ++i)
        prices[i] = skus.get(i).getDisplayPrice();
      new AlertDialog.Builder(getActivity())
          .setTitle(R.string.text__top_up)
          .setSingleChoiceItems(prices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              dialog.dismiss();
              IabActivity.IntentBuilder.newPurchase(getActivity(), GooglePlayStore.getLicenseKey(getActivity()), skus.get(which))
                  .setDontVerifyServerTime(true).setConsumeExistingPurchase(true)
                  .startForResult(WelcomeFragment.this, REQ_RECHARGE_ACCOUNT);
            }
          }).setNegativeButton(android.R.string.cancel, null).show();
    }
  }

  /**
   * Trying to get User Account ID
   *
   * @return User account ID, or {@code null} if failed to get.
   */
  @Nullable
  private String getUserAccountId() {
    // The user name comes from the default proxy's address and is trimmed, so " 1234 " gives
    // "1234". The method returns null when the manager is not instantiated, there is no default
    // proxy or address, or the name is null or blank.
    if (LinphoneManager.isInstanciated()) {
      final LinphoneProxyConfig proxy = LinphoneManager.getLc().getDefaultProxyConfig();
      if (proxy != null) {
        final LinphoneAddress address = proxy.getAddress();
        if (address != null) {
          final String userName = address.getUserName();
          if (userName != null && !TextUtils.isEmpty(userName.trim()))
            return userName.trim();
        }
      }
    }

    return null;
  }
}
