/*
 * Loads the reviews for one item from the server and shows them. onCreateView builds the
 * ViewHolder and reads the item id from the host activity's intent. init sets the toolbar title,
 * then getReview sends a Volley POST, but only when the device is online. The response listener
 * stores the item, review count, average rating, per-star counts and review list in fields, and
 * loadItemReview then binds those fields to the views. onStop cancels a request that is still
 * pending.
 */
package com.renberel.kiospasjambi.fragment.item;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.item.ItemRatingAdapter;
import com.renberel.kiospasjambi.adapter.item.ItemReviewsAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Review;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemReviewFragment extends Fragment {

    private static final String TAG = ItemReviewFragment.class.getSimpleName();
    private static final String TAG_ITEM_REVIEW = "item_review";
    private static final String TAG_ITEM = "item";
    private static final String TAG_REVIEW = "review";
    private static final String TAG_REVIEW_COUNT = "review_count";
    private static final String TAG_REVIEW_RATING = "review_rating";
    private static final String TAG_REVIEW_1 = "review_1";
    private static final String TAG_REVIEW_2 = "review_2";
    private static final String TAG_REVIEW_3 = "review_3";
    private static final String TAG_REVIEW_4 = "review_4";
    private static final String TAG_REVIEW_5 = "review_5";
    /**
     * Index 0 holds the one-star key and index 4 the five-star key; the parsing loop reads this
     * array in reverse.
     */
    private static final String[] TAG_REVIEW_NUM = new String[]{
        TAG_REVIEW_1, TAG_REVIEW_2, TAG_REVIEW_3, TAG_REVIEW_4, TAG_REVIEW_5
    };
    private static final String TAG_REVIEWS = "reviews";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VERSION = "version";
    private Item item;
    private PrefManager prefManager;
    private View rootView;
    private StringRequest strReq;
    private ArrayList<Review> Reviews;
    private int review_count;
    private int[] rating_num;
    /**
     * Starts at 0 and is only ever raised by Math.max in the parsing loop. It ends as the largest
     * single per-star count and is passed with rating_num to ItemRatingAdapter.
     */
    private int rating_max = 0;
    private int rating;
    private String view_uid;
    private ViewHolder viewHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_review, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Sent to the server as the view_uid parameter, so it identifies which item's reviews are
        // returned.
        view_uid = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        init();
        // When offline, only a toast is shown and the views stay as inflated, with no data bound.
        getReview();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.toolbarText.setText(getString(R.string.item_review_title));
    }

    private void getReview() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            getReviewOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void getReviewOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ITEM_REVIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ITEM_REVIEW, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing error flag or any other malformed field throws JSONException. That
                    // exception is caught at the bottom, which shows its message.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        if (!jObj.isNull(TAG_ITEM)) {
                            JSONObject jItem = jObj.getJSONObject(TAG_ITEM);
                            item = new Item(jItem, Item.FROM_ITEM_VIEW);
                        }

                        if (!jObj.isNull(TAG_REVIEW)) {
                            JSONObject jReview = jObj.getJSONObject(TAG_REVIEW);
                            review_count = jReview.getInt(TAG_REVIEW_COUNT);
                            // When the count is zero or negative, the rating fields and the review
                            // list are not read, and loadItemReview shows the empty-state text
                            // instead.
                            if (review_count > 0) {
                                rating = jReview.getInt(TAG_REVIEW_RATING);
                                rating_num = new int[5];
                                for (int i = 0; i < 5; i++) {
                                    // The loop fills rating_num from five stars down to one. For
                                    // example, if review_1..review_5 are 3, 0, 1, 0 and 7, then
                                    // rating_num becomes {7, 0, 1, 0, 3} and rating_max becomes 7.
                                    rating_num[i] = jReview.getInt(TAG_REVIEW_NUM[4 - i]);
                                    rating_max = Math.max(rating_max, rating_num[i]);
                                }


                                Reviews = Review.fromItemReview(jReview.getJSONArray(TAG_REVIEWS));
                            }

                            loadItemReview();
                        } else {
                            // A response with no review object closes the host activity with
                            // RESULT_OK instead of showing an empty page.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // The server reported a failure, so its message is both logged and shown
                        // to the user.
                        String error_message = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_REVIEW, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_REVIEW, ConstantsTag.TAG_LOG_ERROR, e.getMessage()));
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures are only logged; the user sees no message and the views
                // stay unbound.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_REVIEW, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_VERSION, "1");

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ITEM_REVIEW);
    }

    private void loadItemReview() {
        // Switches between the populated review list and the no-review text, using the count
        // parsed from the response.
        if (review_count > 0) {
            viewHolder.noReviewText.setVisibility(View.GONE);
            viewHolder.reviewScroll.setVisibility(View.VISIBLE);
            viewHolder.reviewText.setText(String.format(getString(R.string.item_view_review_count), review_count));

            // Draws the average rating parsed from review_rating into ratingLayout.
            FunctionsGlobal.setRating(getActivity(), viewHolder.ratingLayout, rating);

            viewHolder.ratingList.setAdapter(new ItemRatingAdapter(getContext(), R.layout.list_item_rating, rating_num, rating_max));
            viewHolder.reviewList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            viewHolder.reviewList.setAdapter(new ItemReviewsAdapter(getContext(), Reviews, item));
            RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(viewHolder.reviewList.getContext(),
                    LinearLayoutManager.VERTICAL);
            viewHolder.reviewList.addItemDecoration(dividerItemDecoration);
        } else {
            viewHolder.noReviewText.setVisibility(View.VISIBLE);
            viewHolder.reviewScroll.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * The toolbar title is looked up in the activity's layout rather than the fragment view; every
     * other view comes from the inflated fragment layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView reviewText;
        public final LinearLayout ratingLayout;
        public final ListView ratingList;
        public final RecyclerView reviewList;
        public final TextView noReviewText;
        public final ScrollView reviewScroll;


        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            reviewText = view.findViewById(R.id.review_text);
            ratingLayout = view.findViewById(R.id.rating_layout);
            ratingList = view.findViewById(R.id.rating_list);
            reviewList = view.findViewById(R.id.review_list);
            noReviewText = view.findViewById(R.id.no_review_text);
            reviewScroll = view.findViewById(R.id.review_scroll);
        }
    }

}
