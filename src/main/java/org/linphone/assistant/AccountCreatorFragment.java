/*
 * Collects an email, first and last name and phone number, lets the user pick one Sku from a
 * horizontal list, and starts an in-app purchase through IabActivity. The form values are stored
 * as ContentValues in the fragment's arguments before the purchase starts, so onActivityResult can
 * read them back. On success it adds the order id and purchase time, inserts the row into
 * OrdersProvider's orders table and starts the ServerUpdaterService orders notifier. One shared
 * text watcher decides after every edit whether submit is enabled: the email must match the
 * platform email pattern and the phone number must be non-blank.
 */
package org.linphone.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import app.providers.OrdersProvider;
import app.services.ServerUpdaterService;
import app.utils.GooglePlayStore;
import app.utils.Sku;

import bratania.android.elgoog.iab.IabActivity;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;

import java.util.List;

import org.linphone.R;

public class AccountCreatorFragment extends Fragment {
  private static final String CLASSNAME = AccountCreatorFragment.class.getName();
  private static final int REQ_PURCHASE_SKU = 1;
  /**
   * Prefixing the key with the class name keeps it distinct from other keys in the arguments
   * bundle.
   */
  private static final String EXTRA_CONTENT_VALUES = CLASSNAME + ".CONTENT_VALUES";

  private EditText editEmail;
  private EditText editFirstName;
  private EditText editLastName;
  private EditText editPhoneNumber;
  private RecyclerView recyclerSkus;
  private SkuAdapter skuAdapter;
  private View buttonSubmit;

  /**
   * One watcher instance is attached to all four fields, so the submit state is recomputed after
   * an edit in any of them.
   */
  private final TextWatcher editTextsTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      buttonSubmit.setEnabled(isEmailCorrect(editEmail.getText().toString().trim())
                                  && !TextUtils.isEmpty(editPhoneNumber.getText().toString().trim()));
    }
  };

  private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      switch (v.getId()) {
        case R.id.button__submit:
          // Requires at least one Sku in the adapter, because selectedItem starts at 0 and is used
          // directly as a list index.
          final Sku sku = skuAdapter.getSelectedSku();
          final ContentValues cv = new ContentValues();
          cv.put("sku_id", sku.id);
          cv.put("first_name", editFirstName.getText().toString().trim());
          cv.put("last_name", editLastName.getText().toString().trim());
          cv.put("phone_number", editPhoneNumber.getText().toString().trim());
          cv.put("email", editEmail.getText().toString().trim());
          // The values go into the arguments bundle rather than a field because the bundle is kept
          // with the fragment. They are then still there when onActivityResult runs, even if the
          // fragment was re-created in between.
          getArguments().putParcelable(EXTRA_CONTENT_VALUES, cv);
          // The result is delivered to this fragment's onActivityResult under REQ_PURCHASE_SKU.
          IabActivity.IntentBuilder.newPurchase(
              getActivity(), GooglePlayStore.getLicenseKey(getActivity()), sku).setDontVerifyServerTime(true)
              .setConsumeExistingPurchase(true).startForResult(AccountCreatorFragment.this, REQ_PURCHASE_SKU);
          break;
      }
    }
  };

  /**
   * An empty arguments bundle is installed up front so getArguments() is non-null when the submit
   * handler stores the form values.
   */
  public AccountCreatorFragment() {
    setArguments(new Bundle());
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View contentView = inflater.inflate(R.layout.fragment__account_creator, container, false);
    editEmail = contentView.findViewById(R.id.edit__email);
    editFirstName = contentView.findViewById(R.id.edit__first_name);
    editLastName = contentView.findViewById(R.id.edit__last_name);
    editPhoneNumber = contentView.findViewById(R.id.edit__phone_number);
    recyclerSkus = contentView.findViewById(R.id.recycler__skus);
    buttonSubmit = contentView.findViewById(R.id.button__submit);
    return contentView;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    for (final EditText v : new EditText[] { editEmail, editFirstName, editLastName, editPhoneNumber })
      v.addTextChangedListener(editTextsTextWatcher);

    skuAdapter = new SkuAdapter();
    // Stable ids are safe here because getItemId returns the position and the Sku list never
    // changes after the adapter is built.
    skuAdapter.setHasStableIds(true);
    recyclerSkus.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    recyclerSkus.setAdapter(skuAdapter);

    buttonSubmit.setOnClickListener(commandViewsOnClickListener);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQ_PURCHASE_SKU:
        Log.d("TEL_4B8A5CCB_11", CLASSNAME + "#onActivityResult() >> REQ_PURCHASE_SKU ::: resultCode=" + resultCode);

        // When this constant is true, a failed result is not rejected, create_time uses the
        // current time instead of the purchase time, and the dialog gets a "DEBUGGING" title.
        final boolean debugging = false;

        // Any non-OK result shows the failure message with the numeric result code and stops, so
        // nothing is inserted and no notifier is started.
        if (resultCode != Activity.RESULT_OK && !debugging) {
          new AlertDialog.Builder(getActivity())
              .setMessage(Ru.fromHtml(
                  getActivity(),
                  R.string.phtml__failed__processing_payment,
                  resultCode
              )).setPositiveButton(android.R.string.ok, null).show();
          break;
        }

        // The purchased Sku comes back from IabActivity. The stored values are the ones saved by
        // the submit click.
        final Sku sku = data.getParcelableExtra(IabActivity.EXTRA_SKU);
        String orderId = sku.purchase.getOrderId();
        final ContentValues cv = getArguments().getParcelable(EXTRA_CONTENT_VALUES);
        // An empty order id is replaced by "TEST:" followed by the current epoch milliseconds, so
        // the row still carries a distinguishable order id.
        if (TextUtils.isEmpty(orderId))
          orderId = "TEST:" + System.currentTimeMillis();
        // At this point the row holds sku_id, first_name, last_name, phone_number, email, order_id
        // and create_time.
        cv.put("order_id", orderId);
        cv.put("create_time", debugging ? System.currentTimeMillis() : sku.purchase.getPurchaseTime());
        getActivity().getContentResolver().insert(
            SimpleContract.getContentUri(getActivity(), OrdersProvider.class, OrdersProvider.Orders.class),
            cv
        );

        // The notifier is started only after the insert, so the new order row already exists when
        // it runs.
        ServerUpdaterService.IntentBuilder.newOrdersNotifier(getActivity()).start();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setMessage(Ru.fromHtml(getActivity(), R.string.html__msg__thanks_for_purchase__verify))
            .setPositiveButton(android.R.string.ok, null);
        if (debugging)
          builder.setTitle("DEBUGGING");
        builder.show();
        break;
    }
  }

  /**
   * Check that the given email is valid.
   *
   * @param email target
   * @return {@code true} if it's correct, {@code false} otherwise.
   */
  private boolean isEmailCorrect(final String email) {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  /**
   * Adapt {@link Sku}s to {@link RadioButton}s.
   */
  private class SkuAdapter extends RecyclerView.Adapter<SkuAdapter.ViewHolder> {

    private final List<Sku> skus;

    /**
     * This index into skus is the single checked row. It starts at 0, so the first Sku is
     * preselected.
     */
    private int selectedItem;

    {
      skus = Sku.toArrayList();
      selectedItem = 0;
    }

    @Override
    public int getItemCount() {
      return skus.size();
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new ViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.fragment__account_creator__list_item__sku, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
      final Sku sku = skus.get(position);
      holder.radioButtonSku.setText(sku.getDisplayPrice());
      // The old listener is cleared before setChecked so that a recycled holder's previous
      // listener does not fire during binding and overwrite selectedItem.
      holder.radioButtonSku.setOnCheckedChangeListener(null);
      holder.radioButtonSku.setChecked(selectedItem == position);
      holder.radioButtonSku.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
          // Any check change makes this row the selection, and the full rebind then unchecks every
          // other row, giving radio-group behaviour across the list.
          selectedItem = holder.getAdapterPosition();
          notifyDataSetChanged();
        }
      });
    }

    /**
     * The submit click reads this to decide which Sku to purchase.
     */
    public Sku getSelectedSku() {
      return skus.get(selectedItem);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

      public final RadioButton radioButtonSku;

      public ViewHolder(View itemView) {
        super(itemView);
        radioButtonSku = itemView.findViewById(R.id.radio_button__sku);
      }
    }
  }
}
