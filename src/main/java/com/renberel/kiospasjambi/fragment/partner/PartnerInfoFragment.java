/*
 * Builds the partner info screen: a tab strip over a ViewPager whose pages are created only after
 * the partner account has been fetched. Setup sets the toolbar title, then on Android M and newer
 * first sends the user to the overlay-permission settings if drawing over other apps is not
 * allowed, fetching once that screen returns. A POST with token, language and app uid returns the
 * account; its discount flag and partner rule and product strings are saved, and loadPartner
 * builds the tabs. A response without an account finishes the host activity with RESULT_OK. The
 * selected tab is tracked in lastTab and recoloured by setTabColor.
 */
package com.renberel.kiospasjambi.fragment.partner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.partner.PartnerInfoAdapter;
import com.renberel.kiospasjambi.fragment.main.MessageHeaderFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.TabMenuWithIcon;
import com.renberel.kiospasjambi.widget.tablayout.PartnerInfoLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInfoFragment extends Fragment {

    private static final String TAG = PartnerInfoFragment.class.getSimpleName();
    private static final String TAG_VIEW_ACCOUNT_PARTNER = "view_account_partner";
    /**
     * These keys are read from the account object inside the response.
     */
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_PARTNER_LIST_RULE = "partner_list_rule";
    private static final String TAG_PARTNER_PRODUCTS = "partner_products";

    private PrefManager prefManager;

    private PartnerInfoAdapter partnerInfoAdapter;
    private ArrayList<TabMenuWithIcon> partnerTabEnum;
    private Account account;

    private ViewHolder viewHolder;
    /**
     * A value of 1 adds the discount tab; a missing or null value gives 0.
     */
    private int discount_flag;
    /**
     * Index of the last selected tab, reselected after the tabs are rebuilt; it starts at 0.
     */
    private int lastTab;
    private StringRequest strReq;

    public static PartnerInfoFragment newInstance() {
        return new PartnerInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it is ready before the view exists and when getParams runs.
        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partner_info, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);
        init();

        return view;
    }

    private void init() {
        // An app_type of 2 uses the app name as the title; any other value uses the partner update
        // title.
        if (getResources().getInteger(R.integer.app_type) == 2) {
            viewHolder.toolbarTitle.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarTitle.setText(getString(R.string.account_partner_update_toolbar_title));
        }

        CustomColor.changeBackgroundColor(getContext(), viewHolder.partnerInfoTabLayout);
        // Settings.canDrawOverlays exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // permission for floating windows
            // only for android Marsmallow and newer android above
            if (!Settings.canDrawOverlays(getContext()) && getActivity() != null) {
                Toast.makeText(getContext(), R.string.permission_floating_windows_error, Toast.LENGTH_SHORT).show();
                // The partner fetch waits for this settings screen to return.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName())),
                        ConstantRequests.REQUEST_PARTNER_ASK_PERMISSION);
            } else {
                viewPartner();
            }
        } else {
            viewPartner();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ConstantRequests.REQUEST_PARTNER_ASK_PERMISSION) {
            // The fetch runs whatever the result code, so data loads even if the permission stays
            // denied.
            viewPartner();
        }
    }

    private void viewPartner() {
        if (FunctionsGlobal.isOnline(getActivity()) == true) {
            viewPartnerOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewPartnerOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PARTNER_VIEW,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_RESPONSE, response));

                    try {
                        JSONObject jObj = new JSONObject(response);
                        // This endpoint marks failure with an error flag that is true, not with a
                        // success flag.
                        boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                        if (error == false) {
                            if (jObj.isNull(TAG_ACCOUNT) == false) {
                                JSONObject ob = jObj.getJSONObject(TAG_ACCOUNT);
                                // A non-null account also stops onStart from refetching.
                                account = new Account(ob, 6);

                                // For example {"discount_flag":1} gives 1 and adds the discount
                                // tab; a missing or null key gives 0.
                                discount_flag = ob.isNull(TAG_DISCOUNT_FLAG) == false ? ob.getInt(TAG_DISCOUNT_FLAG) : 0;
                                // Each value is stored as null when its key is missing or null.
                                prefManager.setPartnerInfo(
                                        ob.isNull(TAG_PARTNER_LIST_RULE) == false ? ob.getString(TAG_PARTNER_LIST_RULE) : null,
                                        ob.isNull(TAG_PARTNER_PRODUCTS) == false ? ob.getString(TAG_PARTNER_PRODUCTS) : null);
                                loadPartner();
                            } else {
                                // With no account object the host activity is closed with
                                // RESULT_OK instead of showing empty tabs.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        } else {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, e.getMessage()));
                        // String.valueOf turns a null exception message into the text "null" for
                        // the toast.
                        Toast.makeText(getContext(), String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only logged: no toast is shown and no tabs are built.
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to partner view url
                    Map<String, String> params = new HashMap<String, String>();
                    // These are sent as form fields in the POST body.
                    params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                    params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                    params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                    return params;
                }
            };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PARTNER);
    }

    private void loadPartner() {
        // Both branches build the same tabs and differ only in drawables: black icons when this
        // preference is true.
        if (prefManager.getLayoutColorIcon() == true) {
            partnerTabEnum = new ArrayList<>();
            partnerTabEnum.add(new TabMenuWithIcon(R.string.partner_info_tab_sales, R.drawable.ic_sales_partner_black, new PartnerInfoSalesFragment()));
            partnerTabEnum.add(new TabMenuWithIcon(R.string.partner_info_tab_product, R.drawable.ic_home_partner_black, new PartnerInfoProductFragment()));

            // Tabs go sales, product, then message and discount when enabled, so the discount tab
            // sits at index 2 or 3, and the list holds two to four tabs.
            if (prefManager.getShowPartnerMessage() == 1) {
                partnerTabEnum.add(new TabMenuWithIcon(R.string.partner_info_tab_message, R.drawable.ic_message_partner_black, MessageHeaderFragment.newInstance()));
            }

            if (discount_flag == 1) {
                partnerTabEnum.add(new TabMenuWithIcon(R.string.partner_info_tab_discount, R.drawable.ic_discount_partner_black, PartnerInfoDiscountFragment.newInstance()));
            }

            // The child fragment manager nests the tab pages inside this fragment.
            partnerInfoAdapter = new PartnerInfoAdapter(getChildFragmentManager(), partnerTabEnum);
        } else {
            partnerTabEnum = new ArrayList<>();
            partnerTabEnum.add(new TabMenuWithIcon(R.string.partner_info_tab_sales, R.drawable.ic_sales_partner, new PartnerInfoSalesFragment()));
            partnerTabEnum.add(new TabMenuWithIcon(R.string.partner_info_tab_product, R.drawable.ic_home_partner, new PartnerInfoProductFragment()));

            if (prefManager.getShowPartnerMessage() == 1) {
                partnerTabEnum.add(new TabMenuWithIcon(R.string.partner_info_tab_message, R.drawable.ic_message_partner, MessageHeaderFragment.newInstance()));
            }

            if (discount_flag == 1) {
                partnerTabEnum.add(new TabMenuWithIcon(R.string.partner_info_tab_discount, R.drawable.ic_discount_partner, PartnerInfoDiscountFragment.newInstance()));
            }

            partnerInfoAdapter = new PartnerInfoAdapter(getChildFragmentManager(), partnerTabEnum);
        }
        setPartnerInfoTabLayout();

        // Restores the previous selection; on first load this selects index 0.
        viewHolder.partnerInfoTabLayout.getTabAt(lastTab).select();
        // Called directly because selecting an already selected tab reaches onTabReselected, which
        // does nothing here.
        setTabColor();
    }

    private void setPartnerInfoTabLayout() {
        viewHolder.partnerInfoPager.setAdapter(partnerInfoAdapter);
        viewHolder.partnerInfoTabLayout.createTabs(partnerTabEnum, account);
        // This listener moves the tab strip when the pager is swiped; the tab listener below moves
        // the pager when a tab is tapped.
        viewHolder.partnerInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.partnerInfoTabLayout));

        viewHolder.partnerInfoTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // false switches pages without the smooth-scroll animation.
                viewHolder.partnerInfoPager.setCurrentItem(tab.getPosition(), false);
                lastTab = tab.getPosition();
                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setTabColor() {
        // Colours follow the pager's current item; the two listeners keep it in step with the
        // selected tab.
        int pos = viewHolder.partnerInfoPager.getCurrentItem();
        int listSize = partnerTabEnum.size();

        for (int i = 0; i < listSize; i++) {
            // Relies on each tab having a custom view holding these three ids.
            View v = viewHolder.partnerInfoTabLayout.getTabAt(i).getCustomView();
            TextView text = v.findViewById(R.id.tab_menu_text);
            ImageView icon = v.findViewById(R.id.tab_menu_icon);
            LinearLayout layout = v.findViewById(R.id.tab_menu_layout);
            // Only the selected tab gets its icon reset and a darkened preference colour as
            // background; the others get the plain preference background and keep their icons.
            if (pos == i) {
                CustomColor.changeTextColorFont(getContext(), text);
                icon.setImageResource(partnerTabEnum.get(i).getIconId());
                layout.setBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(getContext())));
            } else {
                CustomColor.changeBackgroundColor(getContext(), layout);
                CustomColor.changeTextColorFont(getContext(), text);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refetches only when the earlier request was cancelled before an account arrived.
        if (strReq != null && strReq.isCanceled() && account == null) {
            viewPartner();
        }
    }

    @Override
    public void onStop() {
        if (strReq != null){
            // Cancelling stops the response from being delivered after the fragment stops.
            strReq.cancel();
        }
        super.onStop();
    }

    public static class ViewHolder {

        public final TextView toolbarTitle;
        public final ViewPager partnerInfoPager;
        public final PartnerInfoLayout partnerInfoTabLayout;

        public ViewHolder (View rootView, Activity activity) {
            // The toolbar title is looked up in the host activity's layout, not in this fragment's
            // view.
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            partnerInfoPager = rootView.findViewById(R.id.partner_info_pager);
            partnerInfoTabLayout = rootView.findViewById(R.id.partner_info_tab);
        }
    }
}
