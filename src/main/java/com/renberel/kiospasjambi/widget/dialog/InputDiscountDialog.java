/*
 * Collects a voucher code, asks the server whether it applies to the current courier order, and on
 * success hands the code, value and note back to the owning ItemViewCourrierFragment. init must
 * run before the dialog is shown, because onCreateView inflates the layout it passes and _init
 * reads the fragment's current code. A check goes through checkDiscount, which gates on
 * connectivity and login, and then checkDiscountOnline posts the request. A successful reply fills
 * the discount fields and loadDiscount arms the save button. The response callback, the text
 * watcher and the save listener all share the discount fields.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.item.ItemViewCourrierFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InputDiscountDialog extends DialogFragment {
	
	private static final String TAG = InputDiscountDialog.class.getSimpleName();
	
	private static final String TAG_VOUCHER_CODE  = "voucher_code";
	private static final String TAG_APP_VIEW_UID = "app_view_uid";
	private static final String TAG_TOTAL = "total";
	private static final String TAG_SUBTOTAL = "subtotal";
	private static final String TAG_CATEGORY = "category";
	private static final String TAG_PAYMENT_TYPE = "payment_type";
	private static final String TAG_PAYMENT_TYPE_TYPE = "payment_type_type";
	private static final String TAG_COURRIER_TYPE = "courrier_type";

	/**
	 * Serves both as the request tag given to the queue and as the label in this check's log
	 * lines.
	 */
	private static final String TAG_CHECK_DISCOUNT = "check_discount";

	private static final String TAG_DISCOUNT = "discount";
	private static final String TAG_VOUCHER_VALUE = "voucher_value";
	private static final String TAG_VOUCHER_NOTE = "voucher_note";
	
	private PrefManager prefManager;

    private ItemViewCourrierFragment fragment;

    private Item item;
    private int layout;

    private int payment_type;
    private int payment_type_type;
    private long price;

    private StringRequest strReq;

    /**
     * These hold the result of the last successful check. Any edit of the text resets the code to
     * null and the value to 0, while discount_note keeps its last value.
     */
    private String discount_code;
    private int discount_value;
    private String discount_note;
	
	public InputDiscountDialog() {
		
	}
	
	@Override
	public void onResume() {
		// The dialog window exists by this point, so it is stretched to full screen width, with
		// its height following the content. The null checks cover a fragment that has no dialog.
		if (getDialog() != null && getDialog().getWindow() != null)
			getDialog().getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// recreated by the system: the layout, item and fragment that init gave are gone, so the dialog closes
		if (savedInstanceState != null) dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layout is whatever init supplied. Without a prior init call it is 0, and inflating it
        // fails.
        View v = inflater.inflate(layout, container, false);
        v.setTag(this.viewHolder = new ViewHolder(v));
        // Bottom gravity anchors the dialog to the lower screen edge. The transparent window
        // background lets the layout's own background show instead of the default frame.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
		// _init uses viewHolder, so it has to run after the holder is created above.
		_init();
		return v;
	}
	
	private void _init() {
		
		this.prefManager = new PrefManager(getContext());

        // The fragment's current code is filled in before the text watcher is attached. So this
        // prefill neither resets the discount fields nor changes the check button's visibility.
        this.viewHolder.discountText.setText(this.fragment.getDiscount());

		viewHolder.discountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkDiscount();
			}
		});

        viewHolder.discountText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key or on the keyboard's Done action. Returning false
                // lets the default editor action still run.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    checkDiscount();
                }
                return false;
            }
        });

        viewHolder.discountText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The check button is shown only while there is text. INVISIBLE keeps its space in
                // the layout.
                if(s.length() > 0) {
                    viewHolder.discountButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.discountButton.setVisibility(View.INVISIBLE);
                }

                // Any edit discards the checked result. If save was armed by an earlier success,
                // pressing it after an edit passes a null code and value 0 until the new text is
                // checked.
                discount_code = null;
                discount_value = 0;
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(),viewHolder.saveButton,10);
        CustomColor.changeTextColor(getContext(), viewHolder.discountButton);

	}

    /**
     * Connectivity is tested before login, so an offline user sees the connection message even
     * when logged out.
     */
    private void checkDiscount() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (this.prefManager.isLoggedIn()) {
                checkDiscountOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkDiscountOnline() {
        // The button is disabled while the request runs to stop repeated submissions. Both the
        // success and the error callback enable it again.
        viewHolder.discountButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_CHECK_DISCOUNT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {

                        // A reply without error but with a null discount object changes neither
                        // the fields nor the save button, so nothing new can be saved from it.
                        if(jObj.isNull(TAG_DISCOUNT)) {
                        } else {
                            JSONObject discount = jObj.getJSONObject(TAG_DISCOUNT);
                            // Each voucher field may be null. The code and note then stay null,
                            // and the value falls back to 0. For example, a value of 5000 with a
                            // null note stores 5000 and empties the info text.
                            discount_code = (discount.isNull(TAG_VOUCHER_CODE)) ? null : discount.getString(TAG_VOUCHER_CODE);
                            discount_note = (discount.isNull(TAG_VOUCHER_NOTE)) ? null : discount.getString(TAG_VOUCHER_NOTE);
                            viewHolder.discountInfoView.setText(discount_note);
                            discount_value = (discount.isNull(TAG_VOUCHER_VALUE)) ? 0 : discount.getInt(TAG_VOUCHER_VALUE);
                            // Hiding the check button marks the code as accepted. Editing the text
                            // shows it again.
                            viewHolder.discountButton.setVisibility(View.INVISIBLE);

                            // This is the only place the save button gets a listener, so it does
                            // nothing until a check succeeds.
                            loadDiscount();
                        }

                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                viewHolder.discountButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, e.getMessage()));
                viewHolder.discountButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, item.app_view_uid);
                // Total and subtotal both carry the single price passed to init.
                params.put(TAG_TOTAL, String.valueOf(price));
                params.put(TAG_SUBTOTAL, String.valueOf(price));
                params.put(TAG_CATEGORY, String.valueOf(2));
                params.put(TAG_VOUCHER_CODE, viewHolder.discountText.getText().toString());
                params.put(TAG_PAYMENT_TYPE, String.valueOf(payment_type));
                params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(payment_type_type));
                params.put(TAG_COURRIER_TYPE, String.valueOf(item.courrier_type));

                return params;

            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);

    }

    /**
     * The listener reads the discount fields when clicked, not when it is set, so it forwards the
     * latest values. The code and value are handed over before setTotalPriceDiscount is called,
     * and the displayed code, note and icon are updated after it, just before closing.
     */
    private void loadDiscount() {

        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.discountCode(discount_code);
                fragment.discountValue(discount_value);
                fragment.setTotalPriceDiscount();
                fragment.setDiscount(discount_code);
                fragment.discountNote(discount_note);
                fragment.setDiscountIcon(discount_value);
                dismiss();
            }
        });

    }

    @Override
    public void onStop() {

        // Cancelling on stop keeps Volley from delivering callbacks that would touch this dialog's
        // views afterwards. strReq is null if no check was ever started.
        if(strReq != null){
            strReq.cancel();
        }

        super.onStop();

    }

    /**
     * Must be called before the dialog is shown. It supplies the layout to inflate and the item
     * whose app_view_uid and courrier_type go into the request. It also gives the payment type
     * pair, the price sent as total and subtotal, and the fragment that receives the result.
     */
    public void init(int layout, Item item, int payment_type, int payment_type_type, long price, ItemViewCourrierFragment fragment) {

        this.layout = layout;
        this.item = item;
        this.payment_type = payment_type;
        this.payment_type_type = payment_type_type;
        this.price = price;
        this.fragment = fragment;

    }

	/**
	 * Looks up the four views once by id. Every id must exist in the layout passed to init, or a
	 * later call on the missing view throws.
	 */
	public static class ViewHolder {
		
		public final EditText            		discountText;
		public final TextView         			discountButton;
		public final TextView         			discountInfoView;
		public final Button            			saveButton;
		
		public ViewHolder(View v) {
			
			discountText = v.findViewById(R.id.discount);
			discountButton = v.findViewById(R.id.item_discount_type_button);
			discountInfoView = v.findViewById(R.id.discount_info);
			saveButton = v.findViewById(R.id.save_button);
		}
		
	}
	
	private ViewHolder viewHolder;
	
}
