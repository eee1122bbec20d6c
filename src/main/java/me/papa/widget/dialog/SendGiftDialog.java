/*
 * Shows a dialog for sending one gift in a typed or picked quantity, with the running total price
 * and the user's balance. The constructor fills the views, routes every button to onClick and adds
 * a TextWatcher that re-parses the count through checkCount, which stores the number in giftCount.
 * Sending and opening the shop both need a logged-in user; otherwise the login screen opens. On a
 * successful send, the host activity's result is set to RESULT_OK with the count under
 * ARGUMENTS_KEY_EXTRA_GIFT_COUNT.
 */
package me.papa.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.PaBiShopFragment;
import me.papa.model.GiftInfo;
import me.papa.model.Meta;
import me.papa.model.SelfInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;
import me.papa.utils.SendGiftUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.image.PaImageView;

public class SendGiftDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Extra key under which onSuccess puts giftCount into the result intent of the fragment's
     * activity.
     */
    public final static String ARGUMENTS_KEY_EXTRA_GIFT_COUNT = "me.papa.ARGUMENTS_KEY_EXTRA_GIFT_COUNT";

    private BaseFragment fragment;

    private AutoCompleteTextView countView;

    private TextView priceView;

    private GiftInfo gift;

    /**
     * Set from the constructor's closeOnSent argument and passed unchanged as the first argument
     * of SendGiftUtil.sendGift.
     */
    private boolean anonymous;

    private String message;

    private TextView balanceView;

    /**
     * Last count parsed by checkCount, starting at 1 to match the field's initial text. It is
     * assigned before the range check, so it also holds 0 after "0" is typed.
     */
    private int giftCount = 1;

    /**
     * Drop-down adapter for the preset counts. getCount and getItem read items instead of the base
     * adapter's list, so the drop-down shows whatever list the filter publishes.
     */
    private class GiftCountAdapter extends ArrayAdapter<Integer> {

        private class GiftCountFilter extends Filter {

            /**
             * Ignores the constraint and always returns a fresh copy of the full preset list, so
             * typing never narrows the drop-down. The first call snapshots items into
             * originalItems, and later calls copy from that snapshot.
             */
            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (originalItems == null) {
                    originalItems = new ArrayList<Integer>(items);
                }
                List<Integer> list = new ArrayList<Integer>(originalItems);
                results.values = list;
                results.count = list.size();

                return results;
            }

            @SuppressWarnings({"unchecked"})
            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {
                items = (List<Integer>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }

        private GiftCountFilter filter;

        private List<Integer> items;

        private ArrayList<Integer> originalItems;

        /**
         * objects is kept as items as well as handed to the base adapter, so until the first
         * filter run both refer to the same list.
         */
        public GiftCountAdapter(final Context context, final int textViewResourceId,
                final List<Integer> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new GiftCountFilter();
            }
            return filter;
        }

        @Override
        public Integer getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

    }

    /**
     * Inflates the layout and shows the unit price, or the free label when the price is 0. It
     * loads the large gift image and the description if there is one, then calls resume to show
     * the balance. gift must not be null, since its price is read at once.
     */
    public SendGiftDialog(final Context context, final BaseFragment fragment, final GiftInfo gift, final boolean closeOnSent
            , final String message) {
        super(context, R.style.papaDialog);
        this.gift = gift;
        this.fragment = fragment;

        this.anonymous = closeOnSent;
        this.message = message;
        LayoutInflater inflater = LayoutInflater.from(context);
        setContentView(inflater.inflate(R.layout.layout_send_gift_dialog, null));
        PaImageView iconView = (PaImageView) findViewById(R.id.photo);
        TextView nameView = (TextView) findViewById(R.id.gift_name);
        priceView = (TextView) findViewById(R.id.gift_price);
        balanceView = (TextView) findViewById(R.id.values);
        countView = (AutoCompleteTextView) findViewById(R.id.count);
        ArrayList<Integer> items = new ArrayList<Integer>();

        int[] counts = AppContext.getResources().getIntArray(R.array.gift_pay_count);
        for (int count : counts) {
            items.add(count);
        }
        countView.setAdapter(new GiftCountAdapter(context, R.layout.simple_send_gift_dropdown_item_line, items));
        if (gift.getPrice() == 0) {
            priceView.setText(R.string.free_gift);
        } else {
            priceView.setText(AppContext.getString(R.string.all_gift_price, Utils.convertToPabiStr(gift.getPrice())));
        }
        iconView.setOriginalDrawable(new ColorDrawable(AppContext.getContext().getResources()
                .getColor(R.color.transparent)));
        iconView.setUrl(gift.getImageLarge());
        nameView.setText(gift.getName());
        View rechargeButton = findViewById(R.id.recharge);
        // 创建充值处理
        rechargeButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_gift);
        sendButton.setOnClickListener(this);
        if (!TextUtils.isEmpty(this.gift.getDescription())) {
            TextView tvFreeGift = (TextView) this.findViewById(R.id.free_gift);
            tvFreeGift.setText(this.gift.getDescription());
            tvFreeGift.setVisibility(View.VISIBLE);
            if (Utils.hasIceCreamSandwich()) {
                tvFreeGift.setEllipsize(TextUtils.TruncateAt.END);
            }

        }
        ViewGroup rootView = (ViewGroup) findViewById(R.id.page_root);
        // The dialog is four fifths of the screen width, for example 864 px on a 1080 px screen.
        rootView.getLayoutParams().width = PapaApplication.getScreenWidth() * 4 / 5;
        rootView.requestLayout();
        // Initial count "1" with the cursor placed after it. The TextWatcher is added afterwards,
        // so this text does not trigger a price update; the label already shows the single price.
        countView.setText("1");
        countView.setFocusable(true);
        countView.setFocusableInTouchMode(true);
        countView.requestFocus();
        countView.setSelection(1);
        countView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable editable) {
                // Only a valid count updates the total, as count times unit price: 3 of a gift
                // priced 10 gives 30 before convertToPabiStr formats it. A valid entry also closes
                // the drop-down, and invalid input leaves the old total in place.
                if (checkCount(false)) {
                    long price = giftCount * SendGiftDialog.this.gift.getPrice();
                    if (price == 0) {
                        priceView.setText(R.string.free_gift);
                    } else {
                        priceView.setText(AppContext.getString(R.string.all_gift_price,
                                Utils.convertToPabiStr(price)));
                    }
                    countView.dismissDropDown();
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence c, final int s, final int b, final int count) {
            }
        });
        findViewById(R.id.more).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        resume();
    }

    /**
     * Logged-in users get the PaBi shop in a new activity started from the fragment's activity;
     * everyone else gets the login screen.
     */
    private void recharge() {
        if (AuthHelper.getInstance().isLogined()) {
            FragmentUtils.navigateToInNewActivity(fragment.getActivity(), new PaBiShopFragment(), null);
        } else {
            LoginRegisterActivity.showUp(context);
        }
    }

    /**
     * Parses the field into giftCount and returns true only for a whole number of at least 1.
     * Empty text, non-digits, "0" and numbers too large for an int, such as "9999999999", each
     * show a toast and return false. The toast flag only decides whether an overflowing number is
     * replaced by "1". That replacement fires the TextWatcher, which re-checks "1" and resets the
     * total.
     */
    private boolean checkCount(final boolean toast) {
        String countStr = countView.getText().toString();
        if (TextUtils.isEmpty(countStr)) {
            Toaster.toastShort(R.string.no_content);
        } else {
            if (TextUtils.isDigitsOnly(countStr)) {
                try {
                    giftCount = Integer.parseInt(countStr);
                    if (giftCount < 1) {
                        Toaster.toastShort(R.string.must_more_than_one);
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    if (toast) {
                        countView.setText("1");
                    }
                    e.printStackTrace();
                    Toaster.toastShort(R.string.only_number);
                }
            } else {
                Toaster.toastShort(R.string.only_number);
            }
        }
        return false;
    }

    /**
     * Sends only when the user is logged in and the count is valid. The send button is disabled
     * and the dialog dismissed right after the request is issued.
     */
    private void sendGift2() {
        if (AuthHelper.getInstance().isLogined()) {
            if (checkCount(true)) {
                sendButton.setEnabled(false);
                SendGiftUtil sendGiftUtil = new SendGiftUtil(new SendGiftUtil.SendGiftCallBack() {
                    @Override
                    public void onFailure(Meta meta) {
                        // Dismisses the dialog first. Status 400007 then opens the pay-now dialog
                        // with the server message, any other status shows the message as a toast,
                        // and a null meta shows nothing. The send button is re-enabled in every
                        // case.
                        dismiss();
                        if (meta != null) {
                            if (meta.getStatus() == 400007) {
                                showErrorDialog(meta.getMsg());
                            } else {
                                Toaster.toastShort(meta.getMsg());
                            }
                        }
                        sendButton.setEnabled(true);
                    }

                    @Override
                    public void onSuccess() {
                        // The result is set only while the fragment is still attached to an
                        // activity, and giftCount is read when the callback runs.
                        if (fragment != null && fragment.getActivity() != null) {
                            Intent intent = new Intent();
                            intent.putExtra(ARGUMENTS_KEY_EXTRA_GIFT_COUNT, giftCount);
                            fragment.getActivity().setResult(Activity.RESULT_OK, intent);
                        }
                    }
                });
                sendGiftUtil.sendGift(anonymous, message, gift, giftCount);
                dismiss();
            }
        } else {
            LoginRegisterActivity.showUp(context);
        }

    }

    /**
     * Builds a separate confirmation dialog. Cancel dismisses this gift dialog, and pay-now opens
     * the PaBi shop in a new activity.
     */
    protected void showErrorDialog(final String msg) {
        PapaDialogBuilder dialogBuilder = new PapaDialogBuilder(getContext());
        dialogBuilder.setTitle(R.string.pay_now)
                .setMessage(msg).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        }).setPositiveButton(R.string.pay_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FragmentUtils.navigateToInNewActivity(fragment.getActivity(), new PaBiShopFragment(), null);
            }
        }).create().show();
    }

    /**
     * The close button, the send path and the error dialog's cancel all end here. The keyboard is
     * hidden only when there is a focused view with a window token.
     */
    @Override
    public void dismiss() {
        // 输入框存在的情况下，dismiss的时候强制hide输入框。
        if (getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        super.dismiss();
    }

    /**
     * Disabled while a send is issued and re-enabled on failure.
     */
    private View sendButton;

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            // The more button opens the preset list. If hiding the keyboard succeeds, the list
            // opens 400 ms later; if nothing was hidden, it opens at once. With no focused view,
            // nothing happens.
            case R.id.more:
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    boolean success =
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    if (success) {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                countView.showDropDown();
                            }
                        }, 400);
                    } else {
                        countView.showDropDown();
                    }
                }
                break;
            case R.id.send_gift:
                sendGift2();
                break;
            case R.id.recharge:
                recharge();
                break;
        }
    }

    /**
     * Writes the logged-in user's balance from SelfInfo into the balance label; with no SelfInfo
     * the label keeps its text. It is public and can be called again to refresh the label.
     */
    public void resume() {
        SelfInfo selfInfo = AuthHelper.getInstance().getSelf();
        if (selfInfo != null) {
            balanceView.setText(AppContext.getContext().getString(R.string.hold_pabi) + ":" + Utils.convertToPabiStr(selfInfo.getBalance()));
        }
    }

}
