/*
 * Fetches a form definition by its id, builds a Form from the reply and adds each FormLine's own
 * view to a vertical container, then reads the answers back from the views the lines keep.
 * onCreateView picks the setup from the factory fields or, when none were set, from the host
 * activity's intent; init wires the send button, and the first creation starts the fetch whose
 * reply calls loadForm. Lines open the date, file, photo and place pickers through the public
 * helpers, and every result lands in the one TextView last passed to setSelectedTextView, so that
 * call must come before a pick. Sending runs validate, then getFormData, then either returns an
 * activity result or posts the answers and reports the outcome to the driver registration host.
 */
package com.renberel.kiospasjambi.fragment.form;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.fragment.driver.DriverRegisterFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Form;
import com.renberel.kiospasjambi.model.FormLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws a form (its lines, through FormLine.getView) so a user can answer it, checks the required
 * lines and sends the answers.
 *
 * Three ways in:
 * - on its own screen (FormViewActivity, plain constructor): the form id and the flags come from
 *   the activity's intent; the answers are posted to URL_ADMIN_FORM_SUBMIT, or, for a form that is
 *   part of a registration (EXTRA_SELECTED_REGISTER_FORM), handed back to the caller as
 *   EXTRA_SELECTED_FORM_DATA;
 * - inside the driver registration (newInstance): DriverRegisterFragment checks validate() or
 *   filled, asks saveOnline() and is told back through saveDriverForm / retryDriverForm;
 * - inside a service checkout (newInstanceService): the cart reads getForm() and each line's
 *   valueView itself and sends the answers with the order.
 *
 * A file or a photo line is sent to the form storage (URL_SERVER_STORAGE_FORM) as soon as it is
 * picked; the line then holds the stored file name, the value that FormLine shows back later.
 */
public class FormViewFragment extends Fragment {
    /**
     * The log tag for every message here; the bracketed sub-tag in each message tells which
     * request wrote it.
     */
    private static final String TAG = FormViewFragment.class.getSimpleName();

    // LogCat / request tags
    private static final String TAG_VIEW = "form_view";
    /**
     * Also given to the request queue as the tag of the send request, as TAG_UPLOAD is for
     * uploads.
     */
    private static final String TAG_SUBMIT = "form_submit";
    private static final String TAG_UPLOAD = "form_upload";

    // params
    private static final String TAG_FORM_VIEW_UID = "form_view_uid";
    /**
     * Body field names of the send and upload requests, sent exactly as written; upload also uses
     * TAG_FILE_NAME to read the stored name from its reply.
     */
    private static final String TAG_FORM_DATA = "form_data";
    private static final String TAG_PARTNER_FLAG = "partner_flag";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_FILE = "file";
    private static final String TAG_FILE_NAME = "file_name";

    /**
     * Dates come out as a four-digit year, a two-digit month and a two-digit day, joined by
     * hyphens; the listener formats with Locale.US so the digits stay the same whatever the device
     * language.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Set once the answers were stored by saveOnline, so a second save of the host screen does not
     * send them again.
     */
    public boolean filled = false;

    /**
     * Built in onCreateView; every method that touches a view needs it, so they can only run once
     * the view exists.
     */
    private ViewHolder viewHolder;
    /**
     * Holds the latest fetch or send so that onStop can cancel it; upload requests are not stored
     * here.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Not cancelable, so the user waits for the upload reply; either upload listener or onStop
     * dismisses it.
     */
    private ProgressDialog pDialog;

    /**
     * Set by a factory, or left null by the plain constructor; onCreateView tests this null to
     * choose the intent path.
     */
    private String form_view_uid;
    /**
     * Null until the fetch succeeds; while it is null, validate returns false, getFormData returns
     * an empty object and loadForm draws nothing.
     */
    private Form form;

    /**
     * 1 when the form is a part of another screen (no own toolbar title, no own send button).
     */
    private int embedFlag = 0;
    private int serviceFlag = 0;
    /**
     * When 1, partner_flag=1 is added to the send request; it is read from the intent only on the
     * own-screen path.
     */
    private int partnerFlag = 0;
    /**
     * When true, submit hands the answers back as an activity result instead of posting them.
     */
    private boolean registerFlag = false;
    /**
     * Non-null only through newInstance; when it is set, the send request carries driver_flag=1,
     * and success and failure are reported back through saveDriverForm and retryDriverForm.
     */
    private DriverRegisterFragment driverRegisterFragment;

    /**
     * The only target of every picker result; each setSelectedTextView call replaces it, so a
     * result goes to whichever line set itself last.
     */
    private TextView selectedTextView;
    /**
     * One calendar shared by all date lines; the date listener overwrites its year, month and day,
     * so it keeps the last picked day across lines.
     */
    private final Calendar selectedCalendar = Calendar.getInstance();

    /**
     * Belongs to the fragment instance, not the view: when the same instance builds its view
     * again, the form already fetched is redrawn instead of being fetched again.
     */
    private Boolean isFirst = true;

    /**
     * No factory fields are set here, so form_view_uid stays null and onCreateView fills the id
     * and flags from the host intent.
     */
    public FormViewFragment() {
        super();
    }

    /**
     * The form of a driver registration, shown inside DriverRegisterFragment.
     */
    public static FormViewFragment newInstance(int embedFlag, String form_view_uid, DriverRegisterFragment driverRegisterFragment) {
        // The fields are assigned directly on the new instance; partnerFlag and registerFlag keep
        // their defaults, so a send from here carries driver_flag only.
        FormViewFragment fragment = new FormViewFragment();
        fragment.embedFlag = embedFlag;
        fragment.form_view_uid = form_view_uid;
        fragment.driverRegisterFragment = driverRegisterFragment;
        return fragment;
    }

    /**
     * The form that a service asks for at checkout, shown inside CartServiceVariantFragment.
     */
    public static FormViewFragment newInstanceService(int embedFlag, String form_view_uid) {
        FormViewFragment fragment = new FormViewFragment();
        fragment.embedFlag = embedFlag;
        fragment.form_view_uid = form_view_uid;
        fragment.serviceFlag = 1;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_form_view, container, false);
        // The toolbar title sits in the host activity's layout, not in this one, so the holder
        // also needs the activity.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // A null id means no factory ran; the three intent reads below then fill the id, the
        // register flag and the partner flag.
        if (form_view_uid == null) {
            // own screen: everything comes with the activity's intent
            Intent intent = getActivity().getIntent();
            form_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID);
            registerFlag = intent.getBooleanExtra(ConstantsExtras.EXTRA_SELECTED_REGISTER_FORM, false);
            partnerFlag = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_PARTNER_FLAG, 0);
        }

        // Must run before view or loadForm, because it creates prefManager and pDialog, which the
        // request headers and the upload use.
        init();

        // The first view of this instance fetches the form. A later view reuses form; if the first
        // fetch has not answered yet, loadForm returns early and the fetch's own reply draws the
        // lines.
        if (isFirst) {
            isFirst = false;
            view();
        } else {
            loadForm();
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // An embedded form hides the button because its host starts the sending. A standalone form
        // titles the host toolbar, which may be absent, hence the null check.
        if (embedFlag == 1) {
            viewHolder.submitButton.setVisibility(View.GONE);
        } else {
            if (viewHolder.toolbarText != null) {
                viewHolder.toolbarText.setText(getString(R.string.form_view_title));
            }
            viewHolder.submitButton.setVisibility(View.VISIBLE);
            CustomColor.changeBackgroundColor(getContext(), viewHolder.submitButton);
            viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        }
    }

    private void view() {
        // When offline, this only shows a toast; no request is made.
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewOnline();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOnline() {
        // GET on URL_ADMIN_FORM followed by a slash and the id. A successful reply with a null
        // data field draws nothing, and a reply that is not JSON is only printed.
        strReq = new StringRequest(Request.Method.GET,
                String.format("%s/%s", ConstantsUrl.URL_ADMIN_FORM, form_view_uid),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A reply without a success field throws here and ends in the catch
                            // below.
                            boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (success) {
                                if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                    form = new Form(jObj.getJSONObject(ConstantsTag.TAG_DATA), Form.FROM_FORM_VIEW);
                                    loadForm();
                                }
                            } else {
                                String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logNetworkError(TAG_VIEW, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The same headers as the send request: JSON accept, a bearer token when one is
                // stored, and the app language.
                return headers();
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW);
    }

    /**
     * Draws the form's lines; each FormLine keeps the view that holds its answer (valueView).
     */
    private void loadForm() {
        // The context check covers a fetch reply that arrives after the fragment was detached.
        if (form == null || getContext() == null) {
            return;
        }

        viewHolder.titleView.setText(form.name);
        viewHolder.descriptionView.setText(form.description);

        // Clearing first stops a redraw from adding the lines a second time.
        viewHolder.lineLayout.removeAllViews();
        if (form.lines != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (FormLine line : form.lines) {
                // The line gets this fragment so it can call the picker helpers back; the view it
                // returns is what validate and getFormData later read through valueView.
                View v = line.getView(getContext(), inflater, this, null);
                viewHolder.lineLayout.addView(v);
                // The cast relies on addView giving a LinearLayout child MarginLayoutParams; the
                // margins are raw pixels, 8 above and 8 below, not dp.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.setMargins(0, 8, 0, 8);
                v.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * True when every required line holds an answer; each empty required line is marked and the
     * first one is told in a toast.
     */
    public boolean validate() {
        if (form == null) {
            return false;
        }

        // valid turns false at the first empty line, so the toast fires once while every later
        // empty line still gets its error mark.
        boolean valid = true;
        String errorFormat = getString(R.string.form_error_empty);

        if (form.lines != null) {
            for (FormLine line : form.lines) {
                if (line.required != 1) {
                    continue;
                }

                // The message names the field by its hint when one exists, otherwise by its label,
                // filled into the form_error_empty pattern.
                String name = line.hint != null ? line.hint : line.label;
                String errorMessage = String.format(errorFormat, name);
                boolean empty = false;

                // Order matters. Checkbox lines are matched by type, the rest by the class of
                // valueView, and Switch comes before TextView because Switch extends TextView
                // (through CompoundButton and Button); a required switch therefore counts as empty
                // while it is off.
                if (line.type == FormLine.TYPE_CHECKBOX) {
                    empty = line.getCheckBoxResult().length() == 0;
                } else if (line.valueView instanceof Switch) {
                    empty = !((Switch) line.valueView).isChecked();
                } else if (line.valueView instanceof Spinner) {
                    // A spinner counts as empty only when nothing is selected, as with an adapter
                    // that has no items.
                    empty = ((Spinner) line.valueView).getSelectedItem() == null;
                } else if (line.valueView instanceof TextView) {
                    TextView textView = (TextView) line.valueView;
                    // A place line is judged by the tag that onActivityResult sets, so text shown
                    // in it does not count on its own.
                    if (line.type == FormLine.TYPE_LOCATION) {
                        empty = textView.getTag() == null;
                    } else {
                        empty = textView.getText() == null || textView.getText().toString().trim().length() == 0;
                    }
                    // Only text-based lines get an inline error; switch, spinner and checkbox
                    // lines are reported by the toast alone.
                    if (empty) {
                        textView.setError(errorMessage);
                    } else {
                        textView.setError(null);
                    }
                }

                if (empty) {
                    if (valid) {
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * The answers, one key a line (the line's label), read the same way as the service checkout
     * reads them.
     */
    private JSONObject getFormData() {
        // Lines without an answer are left out rather than sent empty. Switches are the exception
        // and always send "1" or "0". Two lines with the same label share one key, and the later
        // answer replaces the earlier one.
        JSONObject jsonObjectForm = new JSONObject();
        if (form == null || form.lines == null) {
            return jsonObjectForm;
        }

        try {
            for (FormLine line : form.lines) {
                // Switch is tested before TextView for the same subclass reason as in validate; in
                // the other order, a switch would send its text instead of "1" or "0".
                if (line.valueView instanceof Switch) {
                    jsonObjectForm.put(line.label, ((Switch) line.valueView).isChecked() ? "1" : "0");
                } else if (line.valueView instanceof Spinner) {
                    Object selected = ((Spinner) line.valueView).getSelectedItem();
                    if (selected != null) {
                        jsonObjectForm.put(line.label, selected.toString());
                    }
                } else if (line.type == FormLine.TYPE_CHECKBOX) {
                    String values = line.getCheckBoxResult();
                    if (values.length() > 0) {
                        jsonObjectForm.put(line.label, values);
                    }
                } else if (line.valueView instanceof TextView) {
                    TextView textView = (TextView) line.valueView;
                    // A place line whose shown text is empty is skipped even if it has a tag;
                    // otherwise its tag, not its text, is sent.
                    if (textView.getText().length() > 0) {
                        if (line.type == FormLine.TYPE_LOCATION) {
                            if (textView.getTag() != null) {
                                jsonObjectForm.put(line.label, textView.getTag().toString());
                            }
                        } else {
                            jsonObjectForm.put(line.label, textView.getText().toString());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObjectForm;
    }

    private void submit() {
        // When validation fails, sending stops here; the marks and the toast from validate are the
        // only feedback.
        if (!validate()) {
            return;
        }

        if (registerFlag) {
            // the account does not exist yet: the answers go back with the registration
            Intent result = new Intent();
            // The answers travel as JSON text in the result intent; nothing is posted, so this
            // path needs no login.
            result.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_DATA, getFormData().toString());
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
            return;
        }

        saveOnline();
    }

    /**
     * Sends the answers. On its own screen a success closes the screen; inside the driver
     * registration a success marks the form filled and lets the registration go on.
     */
    public void saveOnline() {
        // Both the offline and the logged-out cases call retry, so the driver registration learns
        // that this save did not happen.
        if (!FunctionsGlobal.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            retry();
            return;
        }
        if (!prefManager.isLoggedIn()) {
            Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            retry();
            // Only a standalone screen opens the login screen; an embedded form shows the toast
            // and calls retry, nothing more.
            if (embedFlag != 1) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
            return;
        }

        // The answers are read from the views now, on the main thread, and captured, so getParams,
        // which runs when Volley builds the body, never touches the views.
        final String formData = getFormData().toString();
        // Disabled so a second send cannot start while this one is out; both listeners enable it
        // again.
        viewHolder.submitButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ADMIN_FORM_SUBMIT,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SUBMIT, ConstantsTag.TAG_LOG_RESPONSE, response));
                        viewHolder.submitButton.setEnabled(true);

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (success) {
                                // Set before saveDriverForm runs, so the driver host already sees
                                // the form as filled when it is told.
                                filled = true;

                                if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                                    Toast.makeText(getContext(), jObj.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                                }

                                // The driver host is told first if there is one; otherwise a
                                // standalone screen closes with RESULT_OK, and an embedded form
                                // without a driver host only shows the message.
                                if (driverRegisterFragment != null) {
                                    driverRegisterFragment.saveDriverForm();
                                } else if (embedFlag != 1 && getActivity() != null) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                // Every failing path, whether a server refusal, a reply that is
                                // not JSON or a network error, ends in retry.
                                String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_SUBMIT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                                retry();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            retry();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logNetworkError(TAG_SUBMIT, error);
                viewHolder.submitButton.setEnabled(true);
                retry();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // form_data is the JSON text from getFormData; the partner and driver flags are
                // sent only when set, never as 0.
                params.put(TAG_FORM_VIEW_UID, form_view_uid);
                params.put(TAG_FORM_DATA, formData);
                if (partnerFlag == 1) {
                    params.put(TAG_PARTNER_FLAG, "1");
                }
                if (driverRegisterFragment != null) {
                    params.put(TAG_DRIVER_FLAG, "1");
                }
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SUBMIT);
    }

    private void retry() {
        // Does nothing outside the driver registration; there it calls retryDriverForm so the host
        // knows this save failed.
        if (driverRegisterFragment != null) {
            driverRegisterFragment.retryDriverForm();
        }
    }

    public Form getForm() {
        // Null until the fetch has succeeded; the service checkout reads the lines and their views
        // through it.
        return form;
    }

    // region line helpers (called by FormLine)

    /**
     * The line view that the next picked date, file, photo or place goes to.
     */
    public void setSelectedTextView(TextView selectedTextView) {
        this.selectedTextView = selectedTextView;
    }

    public Calendar getSelectedCalendar() {
        // Returns the shared calendar itself, not a copy, so a caller's changes carry over to the
        // next date listener.
        return selectedCalendar;
    }

    public DatePickerDialog.OnDateSetListener getDateListener() {
        // Each call makes a new listener, but all of them write into the same calendar and into
        // the view that is selected when the date is set, not when the dialog was opened.
        return new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                selectedCalendar.set(Calendar.YEAR, year);
                selectedCalendar.set(Calendar.MONTH, month);
                selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if (selectedTextView != null) {
                    // The picker's month is zero-based (0 is January), and Calendar keeps it that
                    // way; the formatter prints it one higher and zero-padded, so month 0 becomes
                    // 01.
                    selectedTextView.setText(new SimpleDateFormat(DATE_FORMAT, Locale.US).format(selectedCalendar.getTime()));
                    selectedTextView.setError(null);
                }
            }
        };
    }

    public void openFileChooser() {
        // Accepts any MIME type, but only openable content, so that openInputStream can read the
        // pick in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.form_view_choose_file)),
                ConstantRequests.REQUEST_READ_FORM_ATTACH);
    }

    public void takePhoto() {
        // Without camera permission this only asks for it. onRequestPermissionsResult calls back
        // here once it is granted; a denial ends with nothing shown.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, ConstantRequests.REQUEST_PERMISSION_CAMERA);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No output URI is given, so the camera app returns only a small thumbnail in the "data"
        // extra, which is what onActivityResult uploads.
        startActivityForResult(intent, ConstantRequests.REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ConstantRequests.REQUEST_PERMISSION_CAMERA) {
            // Only the first result is checked because only CAMERA was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a result with no data, or no selected line ends here and leaves the
        // line as it was.
        if (resultCode != Activity.RESULT_OK || data == null || selectedTextView == null) {
            return;
        }

        if (requestCode == ConstantRequests.REQUEST_FORM_SELECT_LOCATION) {
            String name = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
            // Missing coordinates arrive as 0.0.
            double lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0.0);
            double lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0.0);
            // shown: the address; sent: "address;lat;lng", as FormLine reads it back
            selectedTextView.setText(name);
            // For example, name "Gate", lat -1.5 and lng 103.25 give the tag "Gate;-1.5;103.25"; a
            // null name appears as "null" in the tag.
            selectedTextView.setTag(String.format(Locale.US, "%s;%s;%s", name, String.valueOf(lat), String.valueOf(lng)));
            selectedTextView.setError(null);
        } else if (requestCode == ConstantRequests.REQUEST_READ_FORM_ATTACH) {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    // The whole file is read into memory in 8192-byte chunks and then turned into
                    // one Base64 string of about four thirds its size, so memory use grows with
                    // the file.
                    InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                    if (inputStream != null) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int read;
                        try {
                            while ((read = inputStream.read(chunk)) != -1) {
                                buffer.write(chunk, 0, read);
                            }
                        } finally {
                            inputStream.close();
                        }
                        // Base64.DEFAULT adds a line break every 76 characters of the encoded
                        // text.
                        upload(Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT), getFileName(uri), selectedTextView);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == ConstantRequests.REQUEST_TAKE_PHOTO) {
            Bundle extras = data.getExtras();
            // The instanceof test also rules out a missing "data" extra.
            if (extras != null && extras.get("data") instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) extras.get("data");
                // The name is the current clock in milliseconds plus ".jpg"; a clock of 1234 gives
                // "1234.jpg".
                upload(FunctionsGlobal.getStringImage(bitmap, "jpg"), System.currentTimeMillis() + ".jpg", selectedTextView);
            }
        }
    }

    private String getFileName(Uri uri) {
        // Prefers the provider's display name. When the cursor is null or has no such column or
        // row, it falls back to the last URI path segment, which can itself be null; upload then
        // sends "file".
        String name = null;
        Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (index >= 0 && cursor.moveToFirst()) {
                name = cursor.getString(index);
            }
            cursor.close();
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * Stores a picked file in the form storage; the line then shows (and sends) the stored name.
     */
    private void upload(final String content, final String fileName, final TextView target) {
        // target is captured here, so the reply writes into the line picked for this upload even
        // if another line is selected meanwhile.
        if (!FunctionsGlobal.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        pDialog.setMessage(getString(R.string.upload_image));
        // Shown only if it is not already up, so overlapping uploads share one dialog, and the
        // first reply dismisses it.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }

        StringRequest uploadReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_SERVER_STORAGE_FORM,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD, ConstantsTag.TAG_LOG_RESPONSE, response));
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // This endpoint reports through an error flag and error message, not
                            // the success and message pair of the form endpoints; a missing flag
                            // throws and is only printed.
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                            if (!error) {
                                target.setText(jObj.getString(TAG_FILE_NAME));
                                target.setError(null);
                            } else {
                                String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                logNetworkError(TAG_UPLOAD, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Unlike the form requests, this one sets no headers of its own; the token and the
                // language go in the body, and a missing token is sent as an empty string.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken() == null ? "" : prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_FORM_VIEW_UID, form_view_uid);
                params.put(TAG_FILE, content);
                params.put(TAG_FILE_NAME, fileName == null ? "file" : fileName);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(uploadReq, TAG_UPLOAD);
    }

    // endregion

    private Map<String, String> headers() {
        // Authorization is added only when a bearer token is stored; Accept-Language takes the
        // stored language exactly as it is.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (prefManager.getBearerToken() != null) {
            headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
        }
        headers.put("Accept-Language", prefManager.getLanguage());
        return headers;
    }

    private void logNetworkError(String tag, VolleyError error) {
        // Prefers the server's reply body, decoded with the platform charset; when there is no
        // reply, as after a timeout or with no connection, it logs Volley's message instead, which
        // may be null.
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            Log.e(TAG, String.format("[%s][%s] %s", tag, ConstantsTag.TAG_LOG_ERROR, new String(networkResponse.data)));
        } else {
            Log.e(TAG, String.format("[%s][%s] %s", tag, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
        }
    }

    @Override
    public void onStop() {
        // Only the request held in strReq, the last fetch or send, is cancelled, and Volley then
        // calls neither of its listeners; the dialog is closed so it is not left showing past the
        // stop.
        if (strReq != null) {
            strReq.cancel();
        }
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Holds the layout's views, each looked up once. toolbarText comes from the activity and is
     * null when the host has no toolbar_title; the others come from fragment_form_view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView titleView;
        public final TextView descriptionView;
        public final LinearLayout lineLayout;
        public final Button submitButton;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            lineLayout = view.findViewById(R.id.line_layout);
            submitButton = view.findViewById(R.id.button_submit);
        }
    }
}
