/*
 * Looks up a product from a typed phone number and lets the user pick a credit option and go on to
 * a confirmation screen. Arguments supply the view uid, an optional starting phone, the grid
 * column count, the category and the discount flag. A lookup fires once the number is long enough;
 * a successful response fills the icon and the option grid and reveals the submit button. The
 * selected option reaches the fragment only through the public productCode method, and submit
 * refuses while none is set. Each new lookup cancels the one still in flight, and onStop/onStart
 * cancel and re-issue a lookup that has not yet produced a product.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.component.ComponentPPOBCreditAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentPPOBCreditFragment extends Fragment
{
    private ViewHolder viewHolder;

    private static final String TAG = "ComponentPPOBCreditFragment";

    /**
     * Kept on the fragment instance, so when the view is rebuilt (for example on returning from
     * the back stack) the phone argument is not applied again over what the user typed.
     */
    private boolean isFirst = true;

    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_COLUMN = "column";
    private static final String TAG_VIEW_CHECK_NUMBER = "view_check_number";
    private static final String TAG_CODE = "code";
    private static final String TAG_HEADER = "header";
    private static final String TAG_DETAILS = "details";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_PHONE = "phone";

    /**
     * Filled from the arguments bundle; with no bundle the strings stay null and the ints stay 0.
     */
    private String view_uid, phone;
    private int column, category, discount_flag;

    private ComponentPPOB componentPPOB;
    private ArrayList<ComponentPPOB> listPPOB;
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Null until productCode is called, and reset to null after every successful lookup so a
     * choice from an earlier list cannot be submitted.
     */
    private String product_code;

    private static final String TAG_PRODUCT_CODE = "product_code";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ppob_credit, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        Bundle bundle = getArguments();
        if(bundle != null)
        {
            view_uid = bundle.getString(TAG_VIEW_UID);
            phone = bundle.getString(TAG_PHONE);
            column = bundle.getInt(TAG_COLUMN);
            category = bundle.getInt(TAG_CATEGORY);
            discount_flag = bundle.getInt(TAG_DISCOUNT_FLAG);
        }

        // checkFirst runs before init attaches the TextWatcher, so its setText does not trigger
        // the watcher; that is why checkFirst calls checkNumber itself.
        if(isFirst)
        {
            isFirst = false;
            checkFirst();
        }

        init();

        return view;
    }

    private void checkFirst()
    {
        if(phone != null)
        {
            viewHolder.codeText.setText(phone);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            checkNumber();
        }
        else
        {
            viewHolder.codeText.setText("");
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    private void init()
    {
        // Look up the number once the prefix is typed (4 chars) or pasted in (more than 4 at once)
        viewHolder.codeText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // count is the number of characters just inserted, so normal typing (count 1)
                // never gets here; pasting "081234" into the field gives count 6 and triggers a
                // lookup, after which afterTextChanged sees length 6 and does nothing more.
                if (count > 4)
                {
                    checkNumber();
                    viewHolder.icon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Fires when typing reaches 4 characters and again when deleting back down to 4;
                // typing a fifth or later character starts no new lookup, so the request carries
                // only what the field held at that moment.
                if (s.length() == 4)
                {
                    checkNumber();
                    viewHolder.icon.setVisibility(View.VISIBLE);
                }
                else if (s.length() < 4)
                {
                    viewHolder.noList.setVisibility(View.VISIBLE);
                    viewHolder.icon.setVisibility(View.INVISIBLE);
                    viewHolder.listCreditLayout.setVisibility(View.INVISIBLE);
                    viewHolder.submitButton.setVisibility(View.INVISIBLE);
                }

                if (s.length() > 0)
                {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewHolder.codeText.getText().clear();
            }
        });
    }

    private void checkNumber()
    {
        // Gates the request on connectivity and login. prefManager is assigned here and later read
        // by getHeaders, so checkNumberOnline depends on being reached through this method.
        if (FunctionsGlobal.isOnline(getActivity()))
        {
            prefManager = new PrefManager(getContext());
            if (prefManager.isLoggedIn())
            {
                checkNumberOnline();
            }
            else
            {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkNumberOnline()
    {
        // Volley does not deliver a response for a cancelled request, so an older lookup cannot
        // overwrite the result of this one.
        if(strReq != null)
        {
            strReq.cancel();
        }
        // With category 3 and the field holding "0812" the query is
        // "?category=3&code=0812&view_uid=" followed by view_uid; only the code is URL-encoded.
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_PRODUCT_DETAIL, TAG_CATEGORY, category, TAG_CODE, Uri.encode(viewHolder.codeText.getText().toString()), TAG_VIEW_UID, view_uid), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_NUMBER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean and the other getters below throw JSONException when a key is
                    // missing; that lands in the catch, which only prints the stack trace.
                    boolean status = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                    if(status)
                    {
                        // A successful response with a null data field leaves the screen
                        // unchanged.
                        if(!jsonObject.isNull(ConstantsTag.TAG_DATA))
                        {
                            jsonObject = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                            JSONObject array_header = jsonObject.getJSONObject(TAG_HEADER);
                            JSONArray array_details = jsonObject.getJSONArray(TAG_DETAILS);

                            // The header object becomes the product shown by loadData (its image),
                            // while the details array becomes the grid of options.
                            componentPPOB = new ComponentPPOB(array_header, ComponentPPOB.FROM_PRODUCT_DETAIL_HEADER);
                            product_code = null;
                            listPPOB = ComponentPPOB.fromJsonComponentPPOBDetails(array_details);
                            ComponentPPOBCreditAdapter adapter = new ComponentPPOBCreditAdapter(getContext(), listPPOB, ComponentPPOBCreditFragment.this);
                            viewHolder.listCredit.setAdapter(adapter);
                            // The span count comes from the column argument.
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), column);
                            viewHolder.listCredit.setLayoutManager(gridLayoutManager);
                            loadData();
                        }
                    }
                    else
                    {
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_NUMBER, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network and HTTP failures are only logged; nothing on screen changes.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_NUMBER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Uses the prefManager created in checkNumber just before this request was built.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        // Queued under the TAG_VIEW_CHECK_NUMBER tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CHECK_NUMBER);
    }

    private void loadData()
    {
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 10);

        // The header's image value is appended directly to the image base URL.
        String UrlPicture = ConstantsUrl.URL_ITEM_IMAGE + componentPPOB.image;
        Glide.with(getContext()).load(UrlPicture).into(viewHolder.icon);

        viewHolder.listCreditLayout.setVisibility(View.VISIBLE);
        viewHolder.noList.setVisibility(View.INVISIBLE);
        viewHolder.submitButton.setVisibility(View.VISIBLE);

        // The listener is replaced on every successful lookup; it reads product_code at click
        // time, not when it is set.
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getActivity is null once the fragment is detached, in which case the warning
                // toast is shown instead.
                if(product_code != null && getActivity() != null)
                {
                    FunctionsGlobal.HideSoftKeyboard(getActivity());

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Bundle data = new Bundle();
                    data.putString(TAG_TITLE, getString(R.string.component_ppob_credit_title));
                    data.putString(TAG_VIEW_UID, view_uid);
                    data.putString(TAG_PRODUCT_CODE, product_code);
                    data.putString(TAG_CODE, viewHolder.codeText.getText().toString());
                    data.putInt(TAG_DISCOUNT_FLAG, discount_flag);

                    Fragment newFragment = new ComponentPPOBConfirmFragment();
                    transaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                    // add keeps this fragment in the container underneath, and the back-stack
                    // entry lets Back remove the confirmation screen and return here.
                    transaction.add(R.id.container, newFragment);
                    transaction.addToBackStack(newFragment.getClass().getName());
                    transaction.commit();
                    // commit only schedules the transaction, so these arguments are in place
                    // before the new fragment creates its view.
                    newFragment.setArguments(data);
                }
                else
                {
                    Toast.makeText(getContext(), R.string.component_ppob_credit_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Re-issues a lookup only when one existed, was cancelled (by onStop or by a newer lookup)
        // and no product header was ever parsed; a first start, or a start after a successful
        // lookup, sends nothing.
        if(strReq != null && strReq.isCanceled() && componentPPOB == null)
        {
            checkNumber();
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling here stops a late response from touching the views of a fragment that is no
        // longer visible.
        if(strReq != null)
        {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Stores the given code unchanged and returns it; passing null clears the selection, so submit
     * shows the warning again.
     */
    public String productCode(String productCode)
    {
        product_code = productCode;
        return productCode;
    }

    /**
     * Holds the view references found once in onCreateView; the holder is also set as the root
     * view's tag.
     */
    public static class ViewHolder
    {
        public final LinearLayout listCreditLayout, noList;
        public final EditText codeText;
        public final ImageView icon, deleteButton;
        public final RecyclerView listCredit;
        public final Button submitButton;

        public ViewHolder(View view)
        {
            codeText = view.findViewById(R.id.code);
            icon = view.findViewById(R.id.icon);
            deleteButton = view.findViewById(R.id.delete);
            listCreditLayout = view.findViewById(R.id.list_credit_layout);
            listCredit = view.findViewById(R.id.list_credit);
            submitButton = view.findViewById(R.id.button_submit);
            noList = view.findViewById(R.id.no_list);
        }
    }
}
