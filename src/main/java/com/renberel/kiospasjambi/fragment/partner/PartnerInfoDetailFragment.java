/*
 * Shows one partner's profile, a paged grid of its product entries and a horizontal strip of its
 * vouchers. onCreateView reads two identifiers from the host activity's intent, runs init, then
 * starts three independent Volley POST requests (detail, product list, vouchers). Each request is
 * gated on connectivity and login, and a toast is shown when either check fails. Responses fill
 * the views held by ViewHolder. The product list keeps paging state in currentPage, lastPage and
 * perPage, and the reload button asks for the next page. onDestroyView cancels whichever of the
 * three stored requests exist.
 */
package com.renberel.kiospasjambi.fragment.partner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.adapter.partner.PartnerInfoDetailAdapter;
import com.renberel.kiospasjambi.adapter.partner.PartnerInfoVoucherAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Partner;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInfoDetailFragment
        extends Fragment
{

    private static final String TAG = PartnerInfoDetailFragment.class.getSimpleName();
    /**
     * These keys serve as the page query parameter, the JSON paging fields and the POST body key;
     * the other TAG_ constants are request-queue tags and log prefixes.
     */
    private static final String TAG_PAGE = "page";
    private static final String TAG_CURRENT_PAGE = "current_page";
    private static final String TAG_LAST_PAGE = "last_page";
    private static final String TAG_PER_PAGE = "per_page";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VIEW_DETAIL_PARTNER = "view_detail_partner";
    private static final String TAG_VIEW_DETAIL_LIST = "view_detail_list";
    private static final String TAG_VIEW_LIST_VOUCHER = "view_list_voucher";
    /**
     * Built once in onCreateView and used by every response callback to reach the views.
     */
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Scratch slot that each of the three request builders overwrites in turn, so it only ever
     * points at the most recent one.
     */
    private StringRequest strReq;
    /**
     * These three keep a handle to each request by kind, because strReq alone would lose the
     * earlier two; onDestroyView cancels through them.
     */
    private StringRequest detailPartnerReq;
    private StringRequest detailListReq;
    private StringRequest listVoucherReq;
    /**
     * Paging state for the product list. currentPage starts at 1 in init, is overwritten by the
     * server's current_page on success, and is moved up or down by the reload button and the error
     * path.
     */
    private int currentPage;
    private int lastPage;
    private int perPage;
    /**
     * Sent as view_uid by the voucher request and passed as the chat recipient; the detail and
     * list requests send view_uid instead.
     */
    private String partner_view_uid;
    private String view_uid;
    private Partner partner;
    /**
     * Filled by Partner.fromJsonPartnerDetailList on every list response; a new adapter is built
     * over this same list each time.
     */
    private ArrayList<Partner> partners;
    /**
     * Replaced wholesale on each voucher response with the list returned by
     * Partner.fromJsonPartnerVoucherList.
     */
    private ArrayList<Partner> voucherPartners;

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState)
    {
        // Inflated without attaching, as the fragment manager adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.fragment_partner_info_detail, viewGroup, false);

        // inisialisasi view holder
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        // mengambil data intent
        Intent intent = getActivity().getIntent();
        // Both identifiers come from the activity's intent, not from fragment arguments, so the
        // host activity must carry these extras.
        partner_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID);
        view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);

        // mengatur isian awal
        init();
        detailPartner();
        detailList();
        listVoucher();

        return view;
    }

    private void init()
    {
        prefManager = new PrefManager(getContext());
        viewHolder.toolbarText.setText(getString(R.string.fragment_partner_info_detail_toolbar));
        // Page 1 is the first page asked for; the reload handler raises it before each later
        // request.
        currentPage = 1;
        partners = new ArrayList<>();

        // perintah klik tombol
        viewHolder.chatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a conversation with this partner, passing partner_view_uid as the
                // recipient id along with fixed sender and recipient type codes.
                Intent i = new Intent(getContext(), MessageConversationActivity.class);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, partner_view_uid);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                startActivity(i);
            }
        });
        viewHolder.listProductReloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The page is only advanced when the request can actually be sent; otherwise
                // detailList just shows the offline or not-logged-in toast and the page number
                // stays put.
                if (FunctionsGlobal.isOnline(getActivity()) && prefManager.isLoggedIn())
                {
                    currentPage++;
                }
                detailList();
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.listProductReloadButton, 10);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.chatButton, 5);
    }

    /**
     * Gate shared in form by detailList and listVoucher: online and logged in leads to the
     * request, otherwise a short toast names which check failed.
     */
    private void detailPartner()
    {
        if (FunctionsGlobal.isOnline(getActivity()))
        {
            if (prefManager.isLoggedIn())
            {
                detailPartnerOnline();
            } else
                {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
        } else
            {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Fetches the partner's profile with view_uid as the key and, on success with non-null data,
     * builds a Partner and renders it through loadPartner.
     */
    private void detailPartnerOnline()
    {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_DETAIL_PARTNER, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_PARTNER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject obj = new JSONObject(response);
                    // A false success flag means the server sent a message field, which is logged
                    // and shown as a long toast.
                    if (obj.getBoolean(ConstantsTag.TAG_SUCCESS))
                    {
                        if (!obj.isNull(ConstantsTag.TAG_DATA))
                        {
                            JSONObject dataObj = obj.getJSONObject(ConstantsTag.TAG_DATA);
                            // The second constructor argument selects how Partner reads this
                            // object; the value is passed as is.
                            partner = new Partner(dataObj, 0);
                            loadPartner();
                        }
                    } else
                        {
                            String responseMessage = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_PARTNER, ConstantsTag.TAG_LOG_ERROR, responseMessage));
                            Toast.makeText(getContext(), responseMessage, Toast.LENGTH_LONG).show();
                        }
                } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_PARTNER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        })
        {
            // Every request sends the same three headers: JSON Accept, the stored bearer token,
            // and the user's language preference read from PrefManager at send time.
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            // Volley sends these params as the form-encoded POST body.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, view_uid);

                return params;
            }
        };
        // Saved before queueing so onDestroyView can cancel the request even while it is in
        // flight.
        detailPartnerReq = strReq;
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DETAIL_PARTNER);
    }

    private void detailList()
    {
        if (FunctionsGlobal.isOnline(getActivity()))
        {
            if (prefManager.isLoggedIn())
            {
                detailListOnline();
            } else
                {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
        } else
            {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Requests one page of product entries. The page number goes in the URL query, while view_uid
     * goes in the POST body.
     */
    private void detailListOnline()
    {
        // Hides the reload button and shows the spinner until a callback calls setReloadButton.
        setLoadingLayout();

        // For example, with currentPage 2 the URL becomes the list endpoint followed by ?page=2.
        strReq = new StringRequest(Request.Method.POST, String.format("%s?%s=%s", ConstantsUrl.URL_DETAIL_PARTNER_LIST, TAG_PAGE, currentPage), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean(ConstantsTag.TAG_SUCCESS))
                    {
                        if (!obj.isNull(ConstantsTag.TAG_DATA))
                        {
                            JSONObject data = obj.getJSONObject(ConstantsTag.TAG_DATA);
                            // The payload is nested, with data holding the paging fields and an
                            // inner data array holding the entries.
                            JSONArray dataArray = data.getJSONArray(ConstantsTag.TAG_DATA);
                            // The server's paging values replace the local ones, so a local
                            // currentPage that drifted is corrected by the response.
                            currentPage = data.getInt(TAG_CURRENT_PAGE);
                            lastPage = data.getInt(TAG_LAST_PAGE);
                            perPage = data.getInt(TAG_PER_PAGE);
                            Partner.fromJsonPartnerDetailList(dataArray, partners);
                            // The adapter and the two-column vertical staggered layout are rebuilt
                            // on every page, not just the first.
                            PartnerInfoDetailAdapter adapter = new PartnerInfoDetailAdapter(getContext(), partners);
                            viewHolder.listProduct.setAdapter(adapter);
                            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                            viewHolder.listProduct.setLayoutManager(staggeredGridLayoutManager);
                            // Each branch of the response listener that finishes, including the
                            // failure and parse-error branches, ends with setReloadButton so the
                            // spinner is hidden.
                            setReloadButton();
                        }
                    } else
                        {
                            String responseMessage = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_LIST, ConstantsTag.TAG_LOG_ERROR, responseMessage));
                            Toast.makeText(getContext(), responseMessage, Toast.LENGTH_LONG).show();
                            setReloadButton();
                        }
                } catch (JSONException e)
                    {
                        e.printStackTrace();
                        setReloadButton();
                    }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // The error body, when present, is expected to be JSON with a message field, which
                // is shown as a toast; a body that is not JSON is only printed.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null)
                {

                    // Decodes the bytes with the platform default charset.
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    try
                    {
                        JSONObject obj = new JSONObject(jsonError);
                        if (!obj.isNull(ConstantsTag.TAG_MESSAGE))
                        {
                            String responseMessage = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_LIST, ConstantsTag.TAG_LOG_ERROR, responseMessage));
                            Toast.makeText(getContext(), responseMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                }
                setReloadButton();
                // Undoes the increment made by the reload button, so the retry asks for the same
                // page again. On a first-load failure the page drops from 1 to 0, and the next tap
                // raises it back to 1.
                currentPage--;
                viewHolder.listProductReloadButton.setVisibility(View.VISIBLE);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, view_uid);

                return params;
            }
        };
        // The request is tagged TAG_VIEW_DETAIL_LIST in the queue and also kept in detailListReq
        // for cancellation.
        detailListReq = strReq;
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DETAIL_LIST);
    }

    private void listVoucher()
    {
        if (FunctionsGlobal.isOnline(getActivity()))
        {
            if (prefManager.isLoggedIn())
            {
                listVoucherOnline();
            } else
                {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
        } else
            {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Loads the voucher strip keyed by partner_view_uid. A failure is only logged, so no toast or
     * retry button appears for vouchers.
     */
    private void listVoucherOnline()
    {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VOUCHER_LIST, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean(ConstantsTag.TAG_SUCCESS))
                    {
                        if (!obj.isNull(ConstantsTag.TAG_DATA))
                        {
                            // Here data is a flat array, unlike the nested paging object of the
                            // list endpoint.
                            JSONArray dataArray = obj.getJSONArray(ConstantsTag.TAG_DATA);
                            voucherPartners = Partner.fromJsonPartnerVoucherList(dataArray);
                            PartnerInfoVoucherAdapter adapter = new PartnerInfoVoucherAdapter(getContext(), voucherPartners);
                            viewHolder.listVoucher.setAdapter(adapter);
                            // Horizontal, not reversed, so the vouchers scroll sideways in server
                            // order.
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                            viewHolder.listVoucher.setLayoutManager(linearLayoutManager);
                        }
                    } else
                        {
                            String responseMessage = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_ERROR, responseMessage));
                            Toast.makeText(getContext(), responseMessage, Toast.LENGTH_LONG).show();
                        }
                } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_VOUCHER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, partner_view_uid);

                return params;
            }
        };
        // Kept for cancellation in onDestroyView.
        listVoucherReq = strReq;
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_LIST_VOUCHER);
    }

    /**
     * Writes the parsed partner into the header views. It is called only from the detail response,
     * after partner has been assigned.
     */
    private void loadPartner()
    {
        viewHolder.nameView.setText(partner.name);
        viewHolder.cityView.setText(partner.city_name);

        // The photo URL is the fixed photo base with the partner's photo field appended.
        String URL_FILE = ConstantsUrl.URL_USER_PHOTO + partner.photo;
        Glide.with(getActivity()).asBitmap().load(URL_FILE).apply(FunctionsGlobal.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(viewHolder.photoView)
                {
                    @Override
                    protected void setResource(Bitmap resource)
                    {
                        // The context can be null if the fragment was detached before Glide
                        // delivered the bitmap, so nothing is drawn then; otherwise the bitmap is
                        // wrapped as a circular drawable.
                        if (resource != null && getContext() != null)
                        {
                            RoundedBitmapDrawable bitmapDrawable;
                            bitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            bitmapDrawable.setCircular(true);
                            viewHolder.photoView.setImageDrawable(bitmapDrawable);
                        }
                    }
                });

        // The pattern has no minimum integer digit and at most two fraction digits, so 4.567 shows
        // as 4.57 and 0.75 shows as .75.
        DecimalFormat df = new DecimalFormat(".##");
        // A rating of exactly zero shows a dash, not a number.
        if (partner.seller_rating == 0)
        {
            viewHolder.ratingView.setText("-");
        } else
            {
                viewHolder.ratingView.setText(df.format(partner.seller_rating));
            }
        // The %d format needs whole-number rate fields; each count is followed directly by its
        // localized label.
        viewHolder.discussionView.setText(String.format(Locale.getDefault(), "%d%s", partner.seller_discussion_rate, getString(R.string.fragment_partner_info_detail_discussion_label)));
        viewHolder.chatView.setText(String.format(Locale.getDefault(), "%d%s", partner.seller_message_rate, getString(R.string.fragment_partner_info_detail_chat_label)));
    }

    /**
     * Used only at the start of detailListOnline, before the request is queued.
     */
    private void setLoadingLayout()
    {
        viewHolder.listProductReloadButton.setVisibility(View.INVISIBLE);
        viewHolder.listProductReloadLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the loading state and decides whether more pages can be requested.
     */
    private void setReloadButton()
    {
        // All three conditions must hold. With perPage 10 and lastPage 3, 10 loaded entries on
        // page 1 show the button, but on page 3, or with 7 entries, it is hidden.
        if (currentPage < lastPage && partners.size() > 0 && partners.size() >= perPage)
        {
            viewHolder.listProductReloadButton.setVisibility(View.VISIBLE);
        } else
            {
                viewHolder.listProductReloadButton.setVisibility(View.GONE);
            }
        viewHolder.listProductReloadLoading.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView()
    {
        // Cancelling before the view goes away stops Volley from delivering callbacks that would
        // touch viewHolder's stale views; any request never created stays null and is skipped.
        cancelRequest(detailPartnerReq);
        cancelRequest(detailListReq);
        cancelRequest(listVoucherReq);
        super.onDestroyView();
    }

    private void cancelRequest(StringRequest request)
    {
        if (request != null)
        {
            request.cancel();
        }
    }

    /**
     * Looks up every view once so the callbacks do not search the hierarchy each time; the
     * instance is also stored as the root view's tag.
     */
    public static class ViewHolder
    {
        public final TextView toolbarText;
        public final ImageView photoView;
        public final Button chatButton;
        public final TextView nameView;
        public final TextView cityView;
        public final TextView ratingView;
        public final TextView discussionView;
        public final TextView chatView;
        public final RecyclerView listVoucher;
        public final RecyclerView listProduct;
        public final Button listProductReloadButton;
        public final RelativeLayout listProductReloadLoading;

        public ViewHolder(final @NonNull View view, final @NonNull Activity activity)
        {
            // The toolbar title belongs to the host activity's layout, so it is looked up through
            // the activity rather than the fragment view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameView = view.findViewById(R.id.name_partner);
            cityView = view.findViewById(R.id.city);
            photoView = view.findViewById(R.id.photo);
            chatButton = view.findViewById(R.id.chat_partner);
            ratingView = view.findViewById(R.id.rating);
            discussionView = view.findViewById(R.id.discussion);
            chatView = view.findViewById(R.id.chat);
            listVoucher = view.findViewById(R.id.list_voucher);
            listProduct = view.findViewById(R.id.list_product);
            listProductReloadLoading = view.findViewById(R.id.list_product_reload_loading);
            listProductReloadButton = view.findViewById(R.id.list_product_reload_button);
        }
    }
}
