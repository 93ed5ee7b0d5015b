/*
 * Lets the user write a broadcast, either text or a cropped image, pick its audience, courier type
 * and city, confirm it, and post it to the server with Volley. onCreateView reads the driver and
 * partner flags from the host activity's intent. init then wires the spinners and buttons and
 * starts two GET requests: one fills the courier spinner, the other loads the cities behind the
 * city picker dialog. A text send goes through a confirmation dialog to sendBroadcast. An image
 * goes through the crop activity, onActivityResult, a confirmation and an upload, and the value
 * the upload returns is sent through sendBroadcast as an image-format broadcast. Every request
 * reuses the strReq field, while courrierIcons, cities and cityId are filled by callbacks and read
 * later when the broadcast parameters are built.
 */
package com.renberel.kiospasjambi.fragment.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.myapp.MyAppCityAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.City;
import com.renberel.kiospasjambi.model.CourrierIcon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity's layout must contain R.id.toolbar_title, because ViewHolder looks that view
 * up on the activity rather than on this fragment's layout.
 */
public class MyAppBroadcastFragment extends Fragment {
    private static final String TAG = MyAppBroadcastFragment.class.getSimpleName();

    /**
     * Form field keys posted by sendBroadcastOnline; TAG_VIEW_UID and TAG_TYPE are also reused by
     * the image upload request.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TYPE = "type";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_FORMAT = "format";
    private static final String TAG_COURIER = "courier";
    private static final String TAG_CITY = "city";
    /**
     * These three tags serve both as Volley queue tags and as the first bracket of each log line
     * for their request.
     */
    private static final String TAG_UPDATE_MY_APP_BROADCAST = "update_my_app_broadcast";
    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";
    private static final String TAG_LIST_CITY = "list_city";

    /**
     * The order must match the USER_* indices, because the user spinner's position is posted as
     * the broadcast type: picking "Customer" sends type "2".
     */
    public static String[] usersStatus = {"Semua", "Driver", "Customer", "Mitra"};
    public static int USER_ALL = 0;
    public static int USER_DRIVER = 1;
    public static int USER_CUSTOMER = 2;
    public static int USER_PARTNER = 3;
    /**
     * Sent as the format field: FORMAT_MESSAGE when the content is typed text, FORMAT_IMAGE when
     * the content is the value returned by the image upload.
     */
    public static String FORMAT_MESSAGE = "0";
    public static String FORMAT_IMAGE = "1";

    /**
     * Keys of the image upload form, posted alongside TAG_VIEW_UID and TAG_TYPE.
     */
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_ADMIN_FLAG = "admin_flag";
    private static final String TAG_UPLOAD_IMAGE_BROADCAST = "upload_image_broadcast";

    private View rootView;
    private PrefManager prefManager;
    private ViewHolder viewHolder;

    /**
     * Read from a string resource; it is appended to the courier icon URL and posted with both
     * broadcast and upload requests.
     */
    private String view_uid;
    /**
     * Intent extras that default to 0; a value of 1 preselects the driver or partner audience in
     * init.
     */
    private int driver_flag;
    private int partner_flag;

    /**
     * Index-aligned with the driver spinner's entries, with one catch-all entry of type -1
     * appended last; it is null when the icon response carries null data.
     */
    private ArrayList<CourrierIcon> courrierIcons;

    /**
     * -1 means no city filter, so getParams leaves the city field out; setNameCity sets a real id.
     */
    private int cityId;

    private ProgressDialog pDialog;
    /**
     * Builder and dialog of the city picker, rebuilt on each tap of the city row; dialog is what
     * setCloseDialog dismisses.
     */
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private RecyclerView listCity;
    private ArrayList<City> cities;
    /**
     * Latest search text in the city picker, compared case-insensitively by searchCity.
     */
    private String query;

    /**
     * Each request method assigns its request here, so this holds only the most recently started
     * request, which is the one onStop cancels.
     */
    private StringRequest strReq;
    /**
     * Keeps the icon request apart because listCityOnline overwrites strReq right after it;
     * onDestroy cancels this one.
     */
    private StringRequest iconReq;

    public MyAppBroadcastFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_app_broadcast, container, false);

        // Built before anything else because init and every callback reach the views only through
        // this holder.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The flags come from the activity's intent, not from fragment arguments.
        Intent intent = getActivity().getIntent();

        view_uid = getString(R.string.app_view_uid);
        // A missing extra reads as 0, which leaves the spinner on its first entry.
        driver_flag = intent.getIntExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 0);
        partner_flag = intent.getIntExtra(ConstantsExtras.EXTRA_PARTNER_FLAG, 0);

        // Must run after the flags are read, since init uses them to preselect the audience.
        init();
        return rootView;
    }

    /**
     * Init my app broadcast view
     */
    private void init() {
        // Spinner setup is skipped without a context, because the ArrayAdapter needs one.
        if(getContext() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, usersStatus);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            viewHolder.userSpinner.setAdapter(adapter);

            // If both flags are 1, partner wins because its setSelection runs second.
            if(driver_flag == 1)
                viewHolder.userSpinner.setSelection(USER_DRIVER);
            if(partner_flag == 1)
                viewHolder.userSpinner.setSelection(USER_PARTNER);

            // Changing the audience re-runs setInfoText, which toggles the courier spinner and
            // swaps the info text.
            viewHolder.userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    setInfoText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Called directly so the info text and courier spinner visibility match the
            // preselected audience without waiting for the listener.
            setInfoText();
        }

        // Used only by the image upload, through showDialog and hideDialog; it cannot be cancelled
        // by the user.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // Created before viewAppDriverIcon and listCity run, because listCity checks login and
        // each request's headers read the token and language from it.
        prefManager = new PrefManager(getActivity());

        viewHolder.toolbarText.setText(getString(R.string.my_app_broadcast));

        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read once at tap time and kept final so the dialog's positive button sends
                // exactly this text.
                final String comment = viewHolder.commentText.getText().toString();

                // An empty comment does nothing and gives no feedback.
                if(comment.length() > 0) {
                    // Chooses a confirmation message per audience; any position other than
                    // customer, driver or partner uses the general message.
                    int user = viewHolder.userSpinner.getSelectedItemPosition();

                    String confirmMessage;
                    if(user == USER_CUSTOMER)
                        confirmMessage = getString(R.string.my_app_broadcast_confirmation_message_customer);
                    else if(user == USER_DRIVER)
                        confirmMessage = getString(R.string.my_app_broadcast_confirmation_message_driver);
                    else if (user == USER_PARTNER)
                        confirmMessage = getString(R.string.my_app_broadcast_confirmation_message_partner);
                    else
                        confirmMessage = getString(R.string.my_app_broadcast_confirmation_message);

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.my_app_broadcast_confirmation_title))
                            .setMessage(confirmMessage)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The broadcast is sent only from the positive button; the
                                    // null negative listener just dismisses the dialog.
                                    sendBroadcast(comment, FORMAT_MESSAGE);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null);
                    androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                    alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                    alertDialog.show();
                }
            }
        });

        viewHolder.photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start picker to get image for cropping and then use the image in cropping activity
                CropImage.activity()
                        .start(getContext(), MyAppBroadcastFragment.this);
            }
        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.sendButton);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.photoButton);

        // Starts with no city filter until the user picks one.
        cityId = -1;

        // Both requests start back to back; after listCity runs, strReq refers to the city
        // request, not the icon request.
        viewAppDriverIcon();
        listCity();
    }

    /**
     * Method to check the connection before loading driver icons online
     */
    private void viewAppDriverIcon() {
        // When offline, the driver spinner gets no adapter and courrierIcons stays null, so no
        // courier field is posted.
        if(FunctionsGlobal.isOnline(getActivity())) {
            viewAppDriverIconOnline();
        } else {
            // Give the user feedback that there is no internet connection
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Function to view driver icon
     */
    private void viewAppDriverIconOnline() {

        // GET with view_uid appended directly to the URL; the bearer token is sent in a header.
        strReq = new StringRequest(Request.Method.GET,
                ConstantsUrl.URL_APP_COURRIER_ICON_VIEW_ALL + view_uid, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // getBoolean throws if the success key is missing, which lands in the catch
                    // and only prints the stack trace.
                    boolean success = jsonObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        if (!jsonObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray data = jsonObj.getJSONArray(ConstantsTag.TAG_DATA);

                            courrierIcons = CourrierIcon.fromJsonCourrierIcon(data, getContext());
                            // Guards against a response arriving after the fragment lost its
                            // context, since getResources and the adapter need one.
                            if(getContext() != null && courrierIcons != null) {
                                String[] vehicle_type = getResources().getStringArray(R.array.vehicle_type);

                                ArrayList<String> courrier = new ArrayList<String>();
                                // Each label is the icon's name, otherwise the vehicle_type entry
                                // at the same index, otherwise an empty string; with three vehicle
                                // types, an unnamed icon at index 1 gets vehicle_type[1] and one
                                // at index 4 gets "".
                                for (int i = 0; i < courrierIcons.size(); i++) {
                                    CourrierIcon courrierIcon = courrierIcons.get(i);
                                    if (courrierIcon != null && courrierIcon.name != null)
                                        courrier.add(courrierIcon.name);
                                    else if (i < vehicle_type.length)
                                        courrier.add(vehicle_type[i]);
                                    else
                                        courrier.add("");
                                }

                                // The catch-all entry is added to both lists so spinner positions
                                // keep matching courrierIcons indices; its -1 type makes getParams
                                // omit the courier field.
                                courrierIcons.add(new CourrierIcon("Semua", -1));
                                courrier.add("Semua");

                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, courrier);
                                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                                viewHolder.driverSpinner.setAdapter(adapter);

                                // Selects the catch-all entry, which is last, so by default no
                                // courier filter is sent.
                                viewHolder.driverSpinner.setSelection(courrier.size() - 1);
                            }
                        } else {
                            // With null data the spinner keeps whatever adapter it had, and
                            // getParams skips the courier field.
                            courrierIcons = null;
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jsonObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This request only logs the error body and shows nothing to the user.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                }
            }
        }) {
            // Headers for the authenticated request
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same three headers as the other header-authenticated requests: JSON accept,
                // bearer token and the stored language.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s" , prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Saved before listCity reassigns strReq, so onDestroy can still cancel the icon request.
        iconReq = strReq;
        // Queued under its own tag through the app-wide request queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
    }


    /**
     * Unlike the icon request, loading cities also requires a logged-in user.
     */
    private void listCity() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            if(prefManager.isLoggedIn()) {
                listCityOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Give the user feedback that there is no internet connection
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void listCityOnline() {

        strReq = new StringRequest(Request.Method.GET,
                ConstantsUrl.URL_LIST_CITY, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LIST_CITY, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    boolean success = jsonObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        if (!jsonObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray data = jsonObj.getJSONArray(ConstantsTag.TAG_DATA);

                            // Replaces the full city list that the picker and searchCity work
                            // from.
                            cities = City.fromJsonListCity(data);

                            // Only attaches the click listener; until the cities load, or if data
                            // is null, tapping the city row does nothing.
                            loadCity();
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jsonObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LIST_CITY, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the Volley message first, then the response body when one exists.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LIST_CITY, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                }
            }
        }) {
            // Headers for the authenticated request
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s" , prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_LIST_CITY);
    }

    private void loadCity() {

        // Each tap builds a new dialog and adapter over the full city list, whatever the previous
        // search was.
        viewHolder.cityNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder = new AlertDialog.Builder(getContext());
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_city, null);
                listCity = dialogView.findViewById(R.id.list_city);

                // The search view takes its searchable configuration from the host activity's
                // component.
                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                SearchView searchView = dialogView.findViewById(R.id.search_city);
                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getActivity().getComponentName()));
                // setFocusable(false) and a non-iconified search view show the search field open
                // without focusing it.
                searchView.setFocusable(false);
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Returning false leaves submit handling to the SearchView; filtering
                        // happens on each text change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Every keystroke stores the text and rebuilds the list adapter from
                        // scratch.
                        query = s;
                        loadListCity();
                        return false;
                    }
                });
                // The adapter is given this fragment, whose public setNameCity and setCloseDialog
                // store a chosen city and close the picker.
                MyAppCityAdapter myAppCityAdapter = new MyAppCityAdapter(getContext(), cities, MyAppBroadcastFragment.this);
                listCity.setAdapter(myAppCityAdapter);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                listCity.setLayoutManager(linearLayoutManager);

                builder.setView(dialogView);
                dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Shows the full list when the query is null or empty, otherwise the filtered copy from
     * searchCity.
     */
    private void loadListCity() {
        ArrayList<City> cityList = cities;

        if(query != null && query.length() > 0) {
            cityList = searchCity(cityList);
        }

        // An adapter is set only once cities have loaded.
        if(cities != null) {
            MyAppCityAdapter cityAdapter = new MyAppCityAdapter(getContext(), cityList, this);
            listCity.setAdapter(cityAdapter);
        }
    }

    /**
     * Keeps cities whose name contains the query in any letter case, in original order; query "ta"
     * keeps "Kota A" and "TANAH", and cities with a null name are always dropped.
     */
    private ArrayList<City> searchCity(ArrayList<City> cityLists){
        ArrayList<City> alCity = new ArrayList<>();

        for (City city : cityLists) {
            if (city.city_name != null && city.city_name.toLowerCase().contains(query.toLowerCase())) {
                alCity.add(city);
            }
        }

        return alCity;
    }

    /**
     * Dismisses the picker dialog created by the latest tap on the city row.
     */
    public void setCloseDialog() {
        dialog.dismiss();
    }

    /**
     * The stored id is read by getParams when the broadcast is built; the name is only displayed.
     */
    public void setNameCity(String nameCity, int cityId) {
        this.cityId = cityId;
        viewHolder.cityName.setText(nameCity);
    }

    /**
     * Hides the courier spinner and its label first, then shows them only for the driver audience,
     * so any other choice leaves them hidden.
     */
    private void setInfoText() {
        int user = viewHolder.userSpinner.getSelectedItemPosition();

        viewHolder.driverSpinner.setVisibility(View.GONE);
        viewHolder.driverLabel.setVisibility(View.GONE);

        if(user == USER_CUSTOMER) {
            viewHolder.infoText.setText(getString(R.string.my_app_broadcast_info_customer));
        } else if(user == USER_DRIVER) {
            viewHolder.infoText.setText(getString(R.string.my_app_broadcast_info_driver));
            viewHolder.driverSpinner.setVisibility(View.VISIBLE);
            viewHolder.driverLabel.setVisibility(View.VISIBLE);
        } else if (user == USER_PARTNER) {
            viewHolder.infoText.setText(getString(R.string.my_app_broadcast_info_partner));
        } else {
            viewHolder.infoText.setText(getString(R.string.my_app_broadcast_info));
        }
    }

    /**
     * Entry point for both text broadcasts and the second step of an image broadcast; the send
     * button stays disabled until a response or error handler re-enables it.
     */
    private void sendBroadcast(String comment, String format) {
        if(FunctionsGlobal.isOnline(getActivity())) {
            if(prefManager.isLoggedIn()) {
                viewHolder.sendButton.setEnabled(false);
                sendBroadcastOnline(comment, format);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Give the user feedback that there is no internet connection
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendBroadcastOnline(String comment, String format) {
        // POST whose body comes from getParams below and whose authentication comes from the
        // bearer header.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_APP_BROADCAST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_APP_BROADCAST, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    boolean success = jsonObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    // On success it shows a toast, returns RESULT_OK to the caller and finishes
                    // the host activity.
                    if (success) {
                        String successMsg = getString(R.string.my_app_broadcast_success);

                        Toast.makeText(getContext(), successMsg, Toast.LENGTH_SHORT).show();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // Get the error message
                        String errorMsg = jsonObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_APP_BROADCAST, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    // Also reached on success, right after finish has been requested.
                    viewHolder.sendButton.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.sendButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Tries to parse the error body as JSON and shows its message field; a non-JSON
                // body is only logged.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(jsonError);

                        if(!jsonObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            // Get the error message
                            String errorMsg = jsonObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_APP_BROADCAST, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // Runs for every error, whether or not a body could be parsed.
                viewHolder.sendButton.setEnabled(true);
            }
        }) {
            // Headers for the authenticated request
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s" , prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley reads these when it builds the request body, so the audience, courier and
                // city are the values current at that moment, not at the tap.
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, view_uid);
                // The type is the audience spinner position, for example "1" for drivers.
                params.put(TAG_TYPE, String.valueOf(viewHolder.userSpinner.getSelectedItemPosition()));
                params.put(TAG_CONTENT, comment);
                params.put(TAG_FORMAT, format);
                // Courier icons may be missing if they failed to load
                if(courrierIcons != null && viewHolder.driverSpinner.getSelectedItemPosition() > -1
                        && courrierIcons.get(viewHolder.driverSpinner.getSelectedItemPosition()).courrier_type > - 1) {
                    // The courier selection is read whatever the audience is, even while its
                    // spinner is hidden; the catch-all entry's -1 type keeps it out.
                    params.put(TAG_COURIER, String.valueOf(courrierIcons.get(viewHolder.driverSpinner.getSelectedItemPosition()).courrier_type));
                }
                // A city is sent only after one has been picked in the dialog.
                if(cityId > -1) {
                    params.put(TAG_CITY, String.valueOf(cityId));
                }

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_APP_BROADCAST);
    }

    /**
     * result of Crop Image
     * @param requestCode to check where the image come from
     * @param resultCode to check the status of activity
     * @param result result data of activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        super.onActivityResult(requestCode, resultCode, result);

        // Only crop results are handled; other request codes just go through the super call.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Parsed before the result code check so both branches below can use it.
            CropImage.ActivityResult cropResult = CropImage.getActivityResult(result);
            if (resultCode == Activity.RESULT_OK) {
                int user = viewHolder.userSpinner.getSelectedItemPosition();

                String confirmMessage;
                // Same audience-to-message choice as the text send button.
                if(user == USER_CUSTOMER)
                    confirmMessage = getString(R.string.my_app_broadcast_confirmation_message_customer);
                else if(user == USER_DRIVER)
                    confirmMessage = getString(R.string.my_app_broadcast_confirmation_message_driver);
                else if (user == USER_PARTNER)
                    confirmMessage = getString(R.string.my_app_broadcast_confirmation_message_partner);
                else
                    confirmMessage = getString(R.string.my_app_broadcast_confirmation_message);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.my_app_broadcast_confirmation_title))
                        .setMessage(confirmMessage)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The cropped image's content URI is uploaded only after the user
                                // confirms.
                                uploadImageBroadcast(cropResult.getUriContent());
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null);
                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = cropResult.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    private void uploadImageBroadcast(final Uri imageUri) {
        // Unlike sendBroadcast, this step does not check login; the upload authenticates with the
        // user token in its form fields.
        if(FunctionsGlobal.isOnline(getActivity())) {
            uploadImageBroadcastOnline(imageUri);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Function to upload image broadcast
     */
    private void uploadImageBroadcastOnline(final Uri imageUri) {
        // The progress dialog and both disabled buttons stay until the response or error handler
        // runs.
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        viewHolder.sendButton.setEnabled(false);
        viewHolder.photoButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_MESSAGE_CONVERSATION_UPLOAD_BROADCAST_IMAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideDialog();

                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE_BROADCAST, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // This endpoint reports failure with an error flag and TAG_ERROR_MESSAGE, not
                    // the success flag used by the other endpoints.
                    boolean error = jsonObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // Check for error node in json
                    if (!error) {
                        if (!jsonObj.isNull(ConstantsTag.TAG_MESSAGE)) {

                            // The message field of a successful upload becomes the content of the
                            // follow-up broadcast.
                            String imageBroadcast = jsonObj.getString(ConstantsTag.TAG_MESSAGE);

                            // This starts a second request, which replaces strReq, so onStop would
                            // cancel the broadcast rather than the finished upload.
                            sendBroadcast(imageBroadcast, FORMAT_IMAGE);
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jsonObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE_BROADCAST, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs on every parsed or unparsed response, after the optional follow-up send has
                // started.
                viewHolder.sendButton.setEnabled(true);
                viewHolder.photoButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error only logs its message; no toast is shown.
                hideDialog();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE_BROADCAST, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.sendButton.setEnabled(true);
                viewHolder.photoButton.setEnabled(true);
            }
        }) {

            // Passing user parameters to our server
            @Override
            protected Map<String, String> getParams() {
                // The path is wrapped as a file URI so MimeTypeMap can take the text after its
                // last dot; a path ending in "crop.jpg" gives "jpg", which is also posted as the
                // image type.
                String file = Uri.fromFile(new File(imageUri.getPath())).toString();
                String extension = MimeTypeMap.getFileExtensionFromUrl(file);

                Bitmap bm = null;
                try {
                    // Below API 28 the MediaStore loader is used; from 28 on, ImageDecoder decodes
                    // the URI.
                    if(Build.VERSION.SDK_INT < 28) // older version
                        bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                    else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), imageUri);
                        bm = ImageDecoder.decodeBitmap(source);
                    }

                    // Scales the bitmap with FunctionsGlobal.getBitmapByMax, using the maximum
                    // width and height integer resources.
                    bm = FunctionsGlobal.getBitmapByMax(bm, getResources().getInteger(R.integer.message_photo_max_width),
                            getResources().getInteger(R.integer.message_photo_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String images = FunctionsGlobal.getStringImage(bm, extension);

                Map<String, String> params = new HashMap<>();
                // This request authenticates with the user token as a form field, because it
                // overrides no getHeaders.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_TYPE, String.valueOf(viewHolder.userSpinner.getSelectedItemPosition()));
                params.put(TAG_IMAGE, images);
                params.put(TAG_IMAGE_TYPE, extension);
                // Always sent as "1" by this screen.
                params.put(TAG_ADMIN_FLAG, "1");

                return params;
            }
        };

        // Add the request to the queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPLOAD_IMAGE_BROADCAST);
    }

    @Override
    public void onStop() {
        // Only the most recently started request is cancelled here; the icon request is also
        // cancelled in onDestroy through iconReq.
        if(strReq != null)
            strReq.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if(iconReq != null)
            iconReq.cancel();
        super.onDestroy();
    }

    private void showDialog() {
        // The isShowing checks make showDialog and hideDialog safe to call repeatedly.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Holds every view this fragment touches, looked up once; it is also stored as the root view's
     * tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView infoText;
        public final EditText commentText;
        public final Button sendButton;
        public final Spinner userSpinner;
        public final Spinner driverSpinner;
        public final ImageButton photoButton;
        public final TextView driverLabel;
        public final RelativeLayout cityNameLayout;
        public final TextView cityName;

        public ViewHolder(View rootView, Activity activity) {
            // The toolbar title lives in the activity's layout, so it is looked up on the
            // activity, unlike the other views.
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.infoText = rootView.findViewById(R.id.my_app_broadcast_info);
            this.commentText = rootView.findViewById(R.id.comment);
            this.sendButton = rootView.findViewById(R.id.send_broadcast);
            this.userSpinner = rootView.findViewById(R.id.my_app_user_spinner);
            this.driverSpinner = rootView.findViewById(R.id.my_app_driver_spinner);
            this.photoButton = rootView.findViewById(R.id.btn_photo);
            this.driverLabel = rootView.findViewById(R.id.my_app_driver_spinner_label);
            this.cityNameLayout = rootView.findViewById(R.id.city_name_layout);
            this.cityName = rootView.findViewById(R.id.city_name);
        }
    }
}
