/*
 * FormLine models one field of a dynamic form and builds the Android view that edits or shows it.
 * It is filled from one of two JSON shapes, chosen by the fromPage flag. getView builds an
 * editable row when its jsonObject is null and a disabled row filled from it otherwise, handing
 * pickers to a FormViewFragment. getViewShow builds display-only rows with copy buttons and no
 * pickers. Both builders overwrite the shared fields valueView and checkBoxes, so call one of them
 * before reading valueView or calling getCheckBoxResult.
 */
package com.renberel.kiospasjambi.model;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.ImageActivity;
import com.renberel.kiospasjambi.act.main.PlacePickerActivity;
import com.renberel.kiospasjambi.fragment.form.FormViewFragment;
import com.renberel.kiospasjambi.helper.DownloadFileFromUrl;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.widget.customfont.CustomFontCheckBox;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormLine {
    /**
     * Selectors for the JSON constructor. Any other fromPage value matches neither branch, so
     * every field keeps its Java default (null or 0).
     */
    public static final int FROM_MY_APP_FORM_FORM = 0;
    public static final int FROM_FORM_VIEW = 2;
    /**
     * JSON keys for a field definition. The field's answer in a filled form is looked up under the
     * field's label instead, not under any of these keys.
     */
    private static final String TAG_FORM_UNIQUE_ID = "form_unique_id";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_LABEL = "label";
    private static final String TAG_HINT = "hint";
    private static final String TAG_TYPE = "type";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_PARAMS = "params";
    private static final String TAG_SEQ = "seq";
    private static final String TAG_VIEW_UID = "view_uid";

    /**
     * Set only from the FROM_MY_APP_FORM_FORM shape; the FROM_FORM_VIEW shape leaves this and
     * unique_id null.
     */
    public String form_unique_id;
    public String unique_id;
    /**
     * Shown text, and also the key used to read this field's answer from the jsonObject passed to
     * getView and getViewShow.
     */
    public String label;
    /**
     * Concatenated into visible labels. A null hint, as the (type, seq) constructor leaves it,
     * renders as the literal text "null" by Java string concatenation.
     */
    public String hint;
    public int type;
    /**
     * Only the value 1 marks the field as required, which adds " *" to its label. For example,
     * hint "Name" becomes "Name *". Any other number, including 2, adds nothing.
     */
    public int required;
    /**
     * Set to false by both constructors; nothing in this class reads or changes it afterwards.
     */
    public boolean updated;
    /**
     * Option list for dropdown and checkbox fields, split on commas with surrounding whitespace
     * dropped. For example, "A , B,C" gives A, B and C.
     */
    public String params;
    /**
     * The widget that holds this field's answer. It is an EditText, TextView, Spinner, Switch or
     * the checkbox container, depending on type. It is reassigned on each build and is not cleared
     * for an unknown type, so it can still point at an older view.
     */
    public View valueView;
    /**
     * Ordering number, read only from the FROM_MY_APP_FORM_FORM shape or given to the (type, seq)
     * constructor; otherwise 0.
     */
    public int seq;
    public String view_uid;
    /**
     * Type codes, matched by the if-chains in both view builders. A code outside 0 to 11 produces
     * an empty View.
     */
    public static final int TYPE_SHORT_TEXT = 0;
    public static final int TYPE_LONG_TEXT = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_NUMBER = 3;
    public static final int TYPE_FILE = 4;
    public static final int TYPE_CAMERA = 5;
    public static final int TYPE_LINK = 6;
    public static final int TYPE_DROPDOWN = 7;
    public static final int TYPE_TOGGLE = 8;
    public static final int TYPE_CHECKBOX = 9;
    public static final int TYPE_LOCATION = 10;
    public static final int TYPE_HOUR = 11;
    /**
     * Checkbox widgets created for a TYPE_CHECKBOX field, in option order. Null until a checkbox
     * branch runs, and replaced by a new list on each such build.
     */
    public ArrayList<CheckBox> checkBoxes;
    private ProgressDialog pDialog;

    /**
     * Each key that is missing or JSON null falls back to null, 0 or TYPE_SHORT_TEXT. If a present
     * value cannot be converted, for example a non-numeric type, the exception is printed and
     * caught here. Fields assigned before it keep their values; the rest stay at defaults.
     */
    public FormLine(JSONObject jsonObject, int fromPage) {
        try {
            if (fromPage == FROM_MY_APP_FORM_FORM) {
                // isNull is true both for an absent key and for an explicit JSON null, so
                // getString is only reached when a value exists.
                this.form_unique_id = jsonObject.isNull(TAG_FORM_UNIQUE_ID) ? null : jsonObject.getString(TAG_FORM_UNIQUE_ID);
                this.unique_id = jsonObject.isNull(TAG_UNIQUE_ID) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                this.label = jsonObject.isNull(TAG_LABEL) ? null : jsonObject.getString(TAG_LABEL);
                this.hint = jsonObject.isNull(TAG_HINT) ? null : jsonObject.getString(TAG_HINT);
                this.type = jsonObject.isNull(TAG_TYPE) ? TYPE_SHORT_TEXT : jsonObject.getInt(TAG_TYPE);
                this.required = jsonObject.isNull(TAG_REQUIRED) ? 0 : jsonObject.getInt(TAG_REQUIRED);
                // Reset explicitly only in this shape; the FROM_FORM_VIEW shape relies on the
                // boolean default, which is also false.
                this.updated = false;
                this.params = jsonObject.isNull(TAG_PARAMS) ? null : jsonObject.getString(TAG_PARAMS);
                this.seq = jsonObject.isNull(TAG_SEQ) ? 0 : jsonObject.getInt(TAG_SEQ);
            } else if (fromPage == FROM_FORM_VIEW) {
                // The view shape carries view_uid instead of the two unique ids and has no seq, so
                // seq stays 0 for these lines.
                this.view_uid = jsonObject.isNull(TAG_VIEW_UID) ? null : jsonObject.getString(TAG_VIEW_UID);
                this.label = jsonObject.isNull(TAG_LABEL) ? null : jsonObject.getString(TAG_LABEL);
                this.hint = jsonObject.isNull(TAG_HINT) ? null : jsonObject.getString(TAG_HINT);
                this.type = jsonObject.isNull(TAG_TYPE) ? TYPE_SHORT_TEXT : jsonObject.getInt(TAG_TYPE);
                this.required = jsonObject.isNull(TAG_REQUIRED) ? 0 : jsonObject.getInt(TAG_REQUIRED);
                this.params = jsonObject.isNull(TAG_PARAMS) ? null : jsonObject.getString(TAG_PARAMS);
            }
        } catch (JSONException e) {
            // Construction still completes, so the caller gets a partly filled line rather than an
            // exception.
            e.printStackTrace();
        }
    }

    /**
     * Builds a bare line with no label, hint or params. Labels then show "null", and the
     * filled-form lookups would pass a null key to the JSON object.
     */
    public FormLine(int type, int seq) {
        this.type = type;
        this.seq = seq;
        this.updated = false;
    }

    /**
     * Converts each array element into a line in the same order. An element that is not a JSON
     * object makes getJSONObject throw and is skipped. Bad fields inside an object are absorbed by
     * the constructor and do not drop the element.
     */
    public static ArrayList<FormLine> fromJsonMyAppFormForm(JSONArray jsonArray) {
        ArrayList<FormLine> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i ++) {
            try {
                items.add(new FormLine(jsonArray.getJSONObject(i), FROM_MY_APP_FORM_FORM));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Same as fromJsonMyAppFormForm but reads the FROM_FORM_VIEW shape: view_uid, label, hint,
     * type, required and params.
     */
    public static ArrayList<FormLine> fromJsonFormView(JSONArray jsonArray) {
        ArrayList<FormLine> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i ++) {
            try {
                items.add(new FormLine(jsonArray.getJSONObject(i), FROM_FORM_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Inflates the row for this type and sets valueView. If jsonObject is non-null, the steps
     * after the if-chain copy the stored answer, read under this.label, into the widget and
     * disable it. If it is null, the row stays editable, and clicks on date, file, camera,
     * location and hour fields call back into formViewFragment.
     */
    public View getView(final Context context, LayoutInflater inflater,
                        final FormViewFragment formViewFragment, JSONObject jsonObject) {
        View item = null;
        if (type == TYPE_SHORT_TEXT) {
            item = inflater.inflate(R.layout.frame_form_short_text, null);
            AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            ImageView copy = item.findViewById(R.id.copy_button);
            inputLayout.setHint(hint + (required == 1? " *" : ""));
            valueView = editText;
            // The copy button is hidden in the editable builder; getViewShow is where it gets a
            // click handler.
            copy.setVisibility(View.GONE);
        } else if (type == TYPE_LONG_TEXT) {
            item = inflater.inflate(R.layout.frame_form_long_text, null);
            AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            ImageView copy = item.findViewById(R.id.copy_button);
            inputLayout.setHint(hint + (required == 1? " *" : ""));
            valueView = editText;
            copy.setVisibility(View.GONE);
        } else if (type == TYPE_DATE) {
            item = inflater.inflate(R.layout.frame_form_date, null);
            final AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            inputLayout.setHint(hint + (required == 1? " *" : ""));
            // Registers this EditText as the fragment's selected view before the dialog opens, so
            // the fragment's shared date listener knows which field to fill. The picker starts on
            // the fragment's current calendar date.
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formViewFragment.setSelectedTextView(editText);
                    new DatePickerDialog(context, formViewFragment.getDateListener(),
                            formViewFragment.getSelectedCalendar().get(Calendar.YEAR),
                            formViewFragment.getSelectedCalendar().get(Calendar.MONTH),
                            formViewFragment.getSelectedCalendar().get(Calendar.DAY_OF_MONTH)).show();
                }
            });
            valueView = editText;
        } else if (type == TYPE_NUMBER) {
            item = inflater.inflate(R.layout.frame_form_number, null);
            AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            ImageView copy = item.findViewById(R.id.copy_button);
            inputLayout.setHint(hint + (required == 1? " *" : ""));
            valueView = editText;
            copy.setVisibility(View.GONE);
        } else if (type == TYPE_FILE) {
            item = inflater.inflate(R.layout.frame_form_file, null);
            TextView label = item.findViewById(R.id.label);
            Button uploadButton = item.findViewById(R.id.upload);
            final ImageView image = item.findViewById(R.id.image);
            image.setVisibility(View.GONE);
            label.setHint(hint + (required == 1? " *" : ""));
            final TextView file = item.findViewById(R.id.file);
            CustomColor.changeBackgroundColorCustomCircle(context, uploadButton, 10);
            valueView = file;
            try {
                if (jsonObject != null) {
                    uploadButton = item.findViewById(R.id.upload);
                    uploadButton.setText(context.getString(R.string.form_view_download));
                    // If the answer is missing, the button is hidden entirely, and the fill step
                    // later shows "-" in the file-name text.
                    if (!jsonObject.isNull(this.label)) {
                        final String value = jsonObject.getString(this.label);
                        uploadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DownloadFileFromUrl downloadFileFromUrl =
                                        new DownloadFileFromUrl(context, pDialog);
                                // Download URL is the storage base plus the stored value. The
                                // saved name is prefixed with the click time in milliseconds to
                                // keep repeats distinct. For example, value "a.pdf" clicked at
                                // 12345 is saved as "12345_a.pdf".
                                downloadFileFromUrl.startDownload(ConstantsUrl.URL_SERVER_STORAGE_FORM + value,
                                        System.currentTimeMillis() + "_" + value);
                            }
                        });
                        // Preview only for these three suffixes. endsWith is case-sensitive, so
                        // "photo.JPG" gets a download button but no preview.
                        if (value.endsWith(".jpg") || value.endsWith(".jpeg") || value.endsWith(".png")) {
                            image.setVisibility(View.VISIBLE);
                            final String url = ConstantsUrl.URL_SERVER_STORAGE_FORM + value;
                            // Glide loads the image asynchronously into the ImageView, using the
                            // app's default request options.
                            Glide.with(context).load(url).apply(FunctionsGlobal.defaultRequestOptions()).into(image);
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the preview opens ImageActivity with the full
                                    // storage URL so the image can be viewed larger.
                                    Intent intent = new Intent(context, ImageActivity.class);
                                    intent.putExtra(ConstantsExtras.EXTRA_URL, url);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    } else {
                        uploadButton.setVisibility(View.GONE);
                    }
                } else {
                    // Editable mode: the fragment is told which TextView should receive the chosen
                    // file before the chooser opens.
                    uploadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            formViewFragment.setSelectedTextView(file);
                            formViewFragment.openFileChooser();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_CAMERA) {
            item = inflater.inflate(R.layout.frame_form_camera, null);
            TextView label = item.findViewById(R.id.label);
            Button uploadButton = item.findViewById(R.id.upload);
            final ImageView image = item.findViewById(R.id.image);
            image.setVisibility(View.GONE);
            label.setHint(hint + (required == 1? " *" : ""));
            final TextView file = item.findViewById(R.id.file);
            CustomColor.changeBackgroundColorCustomCircle(context, uploadButton, 10);
            valueView = file;
            try {
                if (jsonObject != null) {
                    uploadButton = item.findViewById(R.id.upload);
                    uploadButton.setText(context.getString(R.string.form_view_download));
                    if (!jsonObject.isNull(this.label)) {
                        final String value = jsonObject.getString(this.label);
                        uploadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DownloadFileFromUrl downloadFileFromUrl =
                                        new DownloadFileFromUrl(context, pDialog);
                                downloadFileFromUrl.startDownload(ConstantsUrl.URL_SERVER_STORAGE_FORM + value,
                                        System.currentTimeMillis() + "_" + value);
                            }
                        });
                        if (value.endsWith(".jpg") || value.endsWith(".jpeg") || value.endsWith(".png")) {
                            image.setVisibility(View.VISIBLE);
                            final String url = ConstantsUrl.URL_SERVER_STORAGE_FORM + value;
                            Glide.with(context).load(url).apply(FunctionsGlobal.defaultRequestOptions()).into(image);
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, ImageActivity.class);
                                    intent.putExtra(ConstantsExtras.EXTRA_URL, url);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    } else {
                        uploadButton.setVisibility(View.GONE);
                    }
                } else {
                    // The target TextView is registered first, so the photo result is written to
                    // this field's file text.
                    uploadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            formViewFragment.setSelectedTextView(file);
                            formViewFragment.takePhoto();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_LINK) {
            item = inflater.inflate(R.layout.frame_form_link, null);
            AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            inputLayout.setHint(hint + (required == 1? " *" : ""));
            valueView = editText;
        } else if (type == TYPE_DROPDOWN) {
            item = inflater.inflate(R.layout.frame_form_dropdown, null);
            TextView label = item.findViewById(R.id.label);
            label.setHint(hint + (required == 1? " *" : ""));
            Spinner editText = item.findViewById(R.id.spinner);
            if (this.params != null && this.params.length() > 0) {
                String params[] = this.params.split("\\s*,\\s*");
                // Each option string is shown with the platform's simple spinner layouts.
                ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, params);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                editText.setAdapter(adapter);
            }
            valueView = editText;
        } else if (type == TYPE_TOGGLE) {
            item = inflater.inflate(R.layout.frame_form_toggle, null);
            CustomFontSwitch editText = item.findViewById(R.id.switch_toggle);
            editText.setText(hint + (required == 1? " *" : ""));
            valueView = editText;
        } else if (type == TYPE_CHECKBOX) {
            item = inflater.inflate(R.layout.frame_form_checkbox, null);
            TextView label = item.findViewById(R.id.label);
            label.setHint(hint + (required == 1? " *" : ""));
            LinearLayout linearLayout = item.findViewById(R.id.checkbox_layout);
            // Clears anything the layout put in the container, so it holds only the option boxes
            // added below.
            linearLayout.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so this 10 is not scaled for screen density.
            params.setMargins(10, 10, 10, 10);
            params.gravity = Gravity.LEFT;
            checkBoxes = new ArrayList<>();
            if (this.params != null && this.params.length() > 0) {
                String checks[] = this.params.split("\\s*,\\s*");
                for (String check : checks) {
                    CustomFontCheckBox checkBox = new CustomFontCheckBox(context);
                    checkBox.setText(check);
                    linearLayout.addView(checkBox, params);
                    checkBoxes.add(checkBox);
                }
            }
            valueView = linearLayout;
        } else if (type == TYPE_LOCATION) {
            item = inflater.inflate(R.layout.frame_form_location, null);
            TextView label = item.findViewById(R.id.label);
            Button uploadButton = item.findViewById(R.id.select_button);
            label.setHint(hint + (required == 1? " *" : ""));
            final TextView file = item.findViewById(R.id.address);
            CustomColor.changeBackgroundColorCustomCircle(context, uploadButton, 10);
            valueView = file;
            try {
                if (jsonObject != null) {
                    uploadButton = item.findViewById(R.id.select_button);
                    uploadButton.setText(context.getString(R.string.form_view_view_location));
                    if (!jsonObject.isNull(this.label)) {
                        // The stored answer is split on ";" and needs at least three parts. The
                        // first part is shown as the address, and the last two fill the navigation
                        // format string. For example, "Main St;1.5;2.5" shows "Main St" and passes
                        // "1.5" and "2.5".
                        final String[] locations = jsonObject.getString(this.label).split(";");
                        // With two parts or fewer, the button stays visible but has no click
                        // handler, and the address keeps the layout's text. The generic fill step
                        // skips location rows, so the raw string never appears there.
                        if (locations.length > 2) {
                            file.setText(locations[0]);
                            uploadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String uri = String.format(context.getString(R.string.google_navigation),
                                            locations[locations.length - 2],
                                            locations[locations.length - 1]);
                                    // ACTION_VIEW on the formatted URI lets the system choose
                                    // which app handles the navigation link.
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(uri));
                                    context.startActivity(intent);
                                }
                            });
                        }
                    } else {
                        uploadButton.setVisibility(View.GONE);
                    }
                } else {
                    // startActivityForResult goes through the fragment with
                    // REQUEST_FORM_SELECT_LOCATION, so the picked place is delivered to that
                    // fragment, which was just told which TextView to fill.
                    uploadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            formViewFragment.setSelectedTextView(file);
                            Intent intent = new Intent(context, PlacePickerActivity.class);
                            formViewFragment.startActivityForResult(intent, ConstantRequests.REQUEST_FORM_SELECT_LOCATION);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_HOUR) {
            item = inflater.inflate(R.layout.frame_form_date, null);
            final AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            inputLayout.setHint(hint + (required == 1? " *" : ""));
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formViewFragment.setSelectedTextView(editText);
                    TimePickerDialog mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selected_hour, int selected_minute) {
                            // Zero-padded "HH:mm". For example, hour 7 and minute 5 give "07:05".
                            editText.setText(String.format(Locale.getDefault(), "%02d:%02d", selected_hour, selected_minute));
                        }
                    }, 9, 0, true);
                    mTimePicker.setTitle(context.getString(R.string.item_view_service_choose_date_hour));
                    mTimePicker.show();
                }
            });
            valueView = editText;
        } else {
            // Unknown type: an empty placeholder View. valueView is not updated, so the fill steps
            // below act on whatever it held before.
            item = new View(context);
        }
        // Fills text-based widgets (text, number, date, link, hour, and the file and camera name
        // text) with the stored answer, or "-" when it is missing, then disables them. Switches
        // are left to their own step, and locations were filled above.
        if (jsonObject != null && valueView instanceof TextView
                && !(valueView instanceof Switch) && this.type != TYPE_LOCATION) {
            try {
                ((TextView)valueView).setText(jsonObject.isNull(this.label) ? "-" : jsonObject.getString(this.label));
                ((TextView)valueView).setEnabled(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Selects the option that equals the stored value. The loop keeps the last match, and no
        // match selects index 0. For example, params "Yes, No" with value "No" selects 1, while
        // "-" selects 0. The stored value is compared without trimming.
        if (jsonObject != null && valueView != null && valueView instanceof Spinner) {
            try {
                if (this.params != null) {
                    String params[] = this.params.split("\\s*,\\s*");
                    String value = jsonObject.isNull(this.label) ? "-" : jsonObject.getString(this.label);
                    ((Spinner)valueView).setEnabled(false);
                    if (params.length > 0) {
                        int selection = 0;
                        for (int i = 0; i < params.length; i ++) {
                            if (params[i].equals(value)) {
                                selection = i;
                            }
                        }
                        ((Spinner)valueView).setSelection(selection);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The switch is checked only when the stored string is exactly "1". "true", "0" or a
        // missing value all leave it off.
        if (jsonObject != null && valueView != null && valueView instanceof Switch) {
            try {
                ((Switch)valueView).setEnabled(false);
                ((Switch)valueView).setChecked((jsonObject.isNull(this.label) ? "-" : jsonObject.getString(this.label))
                        .equals("1"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Ticks each option whose text appears in the stored value split on plain commas. Parts
        // are not trimmed, so "A, B" yields " B", which does not match option "B".
        // getCheckBoxResult joins with commas and no spaces, so its output matches here.
        if (jsonObject != null && this.type == TYPE_CHECKBOX) {
            try {
                List<String> items = Arrays.asList((jsonObject.isNull(this.label) ? "-" : jsonObject.getString(this.label)).split(","));
                if (checkBoxes != null) {
                    for (CheckBox checkBox : checkBoxes) {
                        if (items.contains(checkBox.getText().toString())) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                        checkBox.setEnabled(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    /**
     * Joins the text of the ticked boxes in display order. Each is prefixed with a comma, and
     * substring(1) drops the first one. For example, A and C ticked give ",A,C", which becomes
     * "A,C". With none ticked, or no checkbox build yet, it returns "".
     */
    public String getCheckBoxResult() {
        StringBuilder result = new StringBuilder();
        if (checkBoxes != null) {
            for (CheckBox checkBox : checkBoxes) {
                if (checkBox.isChecked()) {
                    result.append(",").append(checkBox.getText());
                }
            }
        }
        return result.length() > 0 ? result.substring(1) : result.toString();
    }

    /**
     * Display-only variant with no fragment: it never opens pickers and has no upload path. Short,
     * long and number fields get a working copy button. File, camera and location use their
     * separate view layouts. With a null jsonObject, rows show empty with no actions.
     */
    public View getViewShow(final Context context, LayoutInflater inflater, JSONObject jsonObject) {
        View item = null;
        if (type == TYPE_SHORT_TEXT) {
            item = inflater.inflate(R.layout.frame_form_short_text, null);
            final AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            ImageView copy = item.findViewById(R.id.copy_button);
            inputLayout.setHint(hint + (required == 1? " *" : ""));
            // Disabled, with no underline and a fixed form text color, so the value reads as plain
            // text rather than an input.
            editText.setEnabled(false);
            valueView = editText;
            editText.setBackground(null);
            editText.setTextColor(ContextCompat.getColor(context, R.color.colorTextForm));
            // Copies the field's current text as plain-text clip data under the label "Copied
            // Text", then confirms with a short toast. The null check skips the copy when the
            // EditText has no text object.
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (editText.getText() != null) {
                        ClipData clip = ClipData.newPlainText("Copied Text", editText.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, context.getString(R.string.button_copy_message), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (type == TYPE_LONG_TEXT) {
            item = inflater.inflate(R.layout.frame_form_long_text, null);
            final AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            ImageView copy = item.findViewById(R.id.copy_button);
            inputLayout.setHint(hint + (required == 1 ? " *" : ""));
            editText.setEnabled(false);
            valueView = editText;
            editText.setBackground(null);
            editText.setTextColor(ContextCompat.getColor(context, R.color.colorTextForm));
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (editText.getText() != null) {
                        ClipData clip = ClipData.newPlainText("Copied Text", editText.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, context.getString(R.string.button_copy_message), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (type == TYPE_DATE) {
            item = inflater.inflate(R.layout.frame_form_date, null);
            AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            inputLayout.setHint(hint + (required == 1 ? " *" : ""));
            editText.setEnabled(false);
            valueView = editText;
            editText.setBackground(null);
            editText.setTextColor(ContextCompat.getColor(context, R.color.colorTextForm));
        } else if (type == TYPE_NUMBER) {
            item = inflater.inflate(R.layout.frame_form_number, null);
            final AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            ImageView copy = item.findViewById(R.id.copy_button);
            inputLayout.setHint(hint + (required == 1 ? " *" : ""));
            valueView = editText;
            editText.setBackground(null);
            editText.setTextColor(ContextCompat.getColor(context, R.color.colorTextForm));
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (editText.getText() != null) {
                        ClipData clip = ClipData.newPlainText("Copied Text", editText.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, context.getString(R.string.button_copy_message), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (type == TYPE_FILE) {
            item = inflater.inflate(R.layout.frame_form_file_view, null);
            TextView label = item.findViewById(R.id.label);
            Button uploadButton = item.findViewById(R.id.upload);
            final ImageView image = item.findViewById(R.id.image);
            image.setVisibility(View.GONE);
            label.setHint(hint + (required == 1 ? " *" : ""));
            final TextView file = item.findViewById(R.id.file);
            CustomColor.changeBackgroundColorCustomCircle(context, uploadButton, 10);
            valueView = file;
            try {
                if (jsonObject != null) {
                    uploadButton = item.findViewById(R.id.upload);
                    uploadButton.setText(context.getString(R.string.form_view_download));
                    if (!jsonObject.isNull(this.label)) {
                        final String value = jsonObject.getString(this.label);
                        uploadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DownloadFileFromUrl downloadFileFromUrl =
                                        new DownloadFileFromUrl(context, pDialog);
                                downloadFileFromUrl.startDownload(ConstantsUrl.URL_SERVER_STORAGE_FORM + value,
                                        System.currentTimeMillis() + "_" + value);
                            }
                        });
                        if (value.endsWith(".jpg") || value.endsWith(".jpeg") || value.endsWith(".png")) {
                            image.setVisibility(View.VISIBLE);
                            final String url = ConstantsUrl.URL_SERVER_STORAGE_FORM + value;
                            Glide.with(context).load(url).apply(FunctionsGlobal.defaultRequestOptions()).into(image);
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, ImageActivity.class);
                                    intent.putExtra(ConstantsExtras.EXTRA_URL, url);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    } else {
                        uploadButton.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_CAMERA) {
            item = inflater.inflate(R.layout.frame_form_camera_view, null);
            TextView label = item.findViewById(R.id.label);
            Button uploadButton = item.findViewById(R.id.upload);
            final ImageView image = item.findViewById(R.id.image);
            image.setVisibility(View.GONE);
            label.setHint(hint + (required == 1 ? " *" : ""));
            final TextView file = item.findViewById(R.id.file);
            CustomColor.changeBackgroundColorCustomCircle(context, uploadButton, 10);
            valueView = file;
            try {
                if (jsonObject != null) {
                    uploadButton = item.findViewById(R.id.upload);
                    uploadButton.setText(context.getString(R.string.form_view_download));
                    if (!jsonObject.isNull(this.label)) {
                        final String value = jsonObject.getString(this.label);
                        uploadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DownloadFileFromUrl downloadFileFromUrl =
                                        new DownloadFileFromUrl(context, pDialog);
                                downloadFileFromUrl.startDownload(ConstantsUrl.URL_SERVER_STORAGE_FORM + value,
                                        System.currentTimeMillis() + "_" + value);
                            }
                        });
                        if (value.endsWith(".jpg") || value.endsWith(".jpeg") || value.endsWith(".png")) {
                            image.setVisibility(View.VISIBLE);
                            final String url = ConstantsUrl.URL_SERVER_STORAGE_FORM + value;
                            Glide.with(context).load(url).apply(FunctionsGlobal.defaultRequestOptions()).into(image);
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, ImageActivity.class);
                                    intent.putExtra(ConstantsExtras.EXTRA_URL, url);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    } else {
                        uploadButton.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_LINK) {
            item = inflater.inflate(R.layout.frame_form_link, null);
            final AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            inputLayout.setHint(hint + (required == 1 ? " *" : ""));
            editText.setEnabled(false);
            valueView = editText;
            editText.setBackground(null);
            editText.setTextColor(ContextCompat.getColor(context, R.color.colorTextForm));
        } else if (type == TYPE_DROPDOWN) {
            item = inflater.inflate(R.layout.frame_form_dropdown, null);
            TextView label = item.findViewById(R.id.label);
            label.setHint(hint + (required == 1 ? " *" : ""));
            final Spinner editText = item.findViewById(R.id.spinner);
            editText.setEnabled(false);
            if (this.params != null && this.params.length() > 0) {
                String params[] = this.params.split("\\s*,\\s*");
                ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, params);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                editText.setAdapter(adapter);
            }
            valueView = editText;
        } else if (type == TYPE_TOGGLE) {
            item = inflater.inflate(R.layout.frame_form_toggle, null);
            final CustomFontSwitch editText = item.findViewById(R.id.switch_toggle);
            editText.setText(hint + (required == 1 ? " *" : ""));
            editText.setEnabled(false);
            valueView = editText;
        } else if (type == TYPE_CHECKBOX) {
            item = inflater.inflate(R.layout.frame_form_checkbox, null);
            final TextView label = item.findViewById(R.id.label);
            label.setHint(hint + (required == 1 ? " *" : ""));
            final LinearLayout linearLayout = item.findViewById(R.id.checkbox_layout);
            linearLayout.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            params.gravity = Gravity.LEFT;
            checkBoxes = new ArrayList<>();
            if (this.params != null && this.params.length() > 0) {
                String checks[] = this.params.split("\\s*,\\s*");
                for (String check : checks) {
                    CustomFontCheckBox checkBox = new CustomFontCheckBox(context);
                    checkBox.setText(check);
                    linearLayout.addView(checkBox, params);
                    checkBox.setEnabled(false);
                    checkBoxes.add(checkBox);
                }
            }
            valueView = linearLayout;
        } else if (type == TYPE_LOCATION) {
            item = inflater.inflate(R.layout.frame_form_location_view, null);
            TextView label = item.findViewById(R.id.label);
            Button uploadButton = item.findViewById(R.id.select_button);
            label.setHint(hint + (required == 1 ? " *" : ""));
            final TextView file = item.findViewById(R.id.address);
            CustomColor.changeBackgroundColorCustomCircle(context, uploadButton, 10);
            valueView = file;
            try {
                if (jsonObject != null) {
                    uploadButton = item.findViewById(R.id.select_button);
                    uploadButton.setText(context.getString(R.string.form_view_view_location));
                    if (!jsonObject.isNull(this.label)) {
                        final String[] locations = jsonObject.getString(this.label).split(";");
                        if (locations.length > 2) {
                            file.setText(locations[0]);
                            uploadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String uri = String.format(context.getString(R.string.google_navigation),
                                            locations[locations.length - 2],
                                            locations[locations.length - 1]);
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(uri));
                                    context.startActivity(intent);
                                }
                            });
                        }
                    } else {
                        uploadButton.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_HOUR) {
            item = inflater.inflate(R.layout.frame_form_hour, null);
            final AppCompatEditText editText = item.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = item.findViewById(R.id.input_layout);
            inputLayout.setHint(hint + (required == 1 ? " *" : ""));
            editText.setEnabled(false);
            valueView = editText;
            editText.setBackground(null);
            editText.setTextColor(ContextCompat.getColor(context, R.color.colorTextForm));
        } else {
            item = new View(context);
        }
        // The same fill rule as in getView. For example, a short text whose label key is missing
        // shows "-" and is disabled.
        if (jsonObject != null && valueView instanceof TextView && !(valueView instanceof Switch) && this.type != TYPE_LOCATION) {
            try {
                ((TextView)valueView).setText(jsonObject.isNull(this.label) ? "-" : jsonObject.getString(this.label));
                ((TextView)valueView).setEnabled(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Spinner selection follows the same matching rule as getView. For example, params
        // "Red,Green,Blue" with stored "Blue" selects 2, and "Purple" falls back to 0.
        if (jsonObject != null && valueView != null && valueView instanceof Spinner) {
            try {
                if (this.params != null) {
                    String params[] = this.params.split("\\s*,\\s*");
                    String value = jsonObject.isNull(this.label) ? "-" : jsonObject.getString(this.label);
                    ((Spinner)valueView).setEnabled(false);
                    if (params.length > 0) {
                        int selection = 0;
                        for (int i = 0; i < params.length; i ++) {
                            if (params[i].equals(value)) {
                                selection = i;
                            }
                        }
                        ((Spinner)valueView).setSelection(selection);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The toggle shows checked only when the stored string equals "1". For example, "1" turns
        // it on, while "01" or "yes" leave it off.
        if (jsonObject != null && valueView != null && valueView instanceof Switch) {
            try {
                ((Switch)valueView).setEnabled(false);
                ((Switch)valueView).setChecked((jsonObject.isNull(this.label) ? "-" : jsonObject.getString(this.label))
                        .equals("1"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Checkbox matching is exact against comma-split parts. For example, stored "Tea,Milk"
        // ticks options "Tea" and "Milk". A missing answer becomes "-", which ticks nothing unless
        // an option is literally "-".
        if (jsonObject != null && this.type == TYPE_CHECKBOX) {
            try {
                List<String> items = Arrays.asList((jsonObject.isNull(this.label) ? "-" : jsonObject.getString(this.label)).split(","));
                if (checkBoxes != null) {
                    for (CheckBox checkBox : checkBoxes) {
                        if (items.contains(checkBox.getText().toString())) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                        checkBox.setEnabled(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }
}
