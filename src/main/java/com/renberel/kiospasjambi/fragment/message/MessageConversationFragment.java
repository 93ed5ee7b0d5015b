/*
 * Shows one conversation between a sender and a receiver, taken from the type and view uid extras
 * of the hosting activity's intent, and lets the user page back through history, send text, send a
 * cropped photo, attach a file and remove a message. Page loads, text sends, file-type lookups and
 * removals go through Volley string requests. Photo and file uploads write a hand-built multipart
 * body over HttpURLConnection on a plain background thread and return to the UI thread to show
 * results. Each successful response that carries conversation data ends in loadMessages, which
 * rebuilds the contacts, the list and the adapter. The paging fields currentPage, numPage and
 * isLoading are shared by the scroll listener, the loaders and every action that resets
 * currentPage to zero before reloading, while adminFlag picks admin or user endpoints and
 * parameter sets throughout.
 */
package com.renberel.kiospasjambi.fragment.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.message.MessageConversationAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Contact;
import com.renberel.kiospasjambi.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageConversationFragment extends Fragment {

    private static final String TAG = "MessageConversationFragment";

    /**
     * Inflated layout; its global layout changes are also watched in init to detect the soft
     * keyboard.
     */
    private View rootView;
    private MessageConversationAdapter messageAdapter;
    /**
     * Loaded messages, null until the first load; replaced when page 1 or a flat message array
     * arrives, and grown in place when an older page is loaded.
     */
    private ArrayList<Message> messages;

    /**
     * Non-cancelable dialog used only by the photo upload, opened through showDialog and closed
     * through hideDialog.
     */
    private ProgressDialog pDialog;
    private PrefManager prefManager;

    /**
     * Separate dialog for file attachments, created in uploadFileDialog and dismissed from
     * uploadFileToServer on its worker thread.
     */
    ProgressDialog dialog = null;

    /**
     * Party identifiers read from the intent: types default to 0 and view uids to "-" when the
     * extra is missing, and all four go out with most requests.
     */
    private int from_type;
    private int to_type;
    private String from_view_uid, to_view_uid;
    /**
     * Only the value 1 is tested: it selects admin URLs and parameters, hides the attach button
     * and makes removeMessage refuse; any other value means user mode.
     */
    public int adminFlag;

    /**
     * Last page number the server reported; 0 means nothing is loaded, so the next
     * getMessagesOnline asks for page 1.
     */
    private int currentPage;
    /**
     * Last page number from the server; paging back stops once currentPage reaches it.
     */
    private int numPage;
    /**
     * Guard for the scroll listener, true while a page request is in flight and cleared by
     * loadMessages or by a failed load.
     */
    private boolean isLoading;


    /**
     * Whether the keyboard check in init last saw the soft keyboard open.
     */
    private Boolean showKeyboard = false;
    /**
     * Set false after the first fetch and back to true in onDestroy, so a view recreated for the
     * same fragment instance does not fetch page 1 again.
     */
    private Boolean isFirst = true;

    /**
     * Most recent Volley request; every new request overwrites it, onStop cancels only this one,
     * and loadMessages hands it to each new adapter.
     */
    private StringRequest strReq;

    /**
     * Accepted attachment types from the server; empty until getUploadFileTypeOnline succeeds, so
     * every attachment is rejected as not supported before then.
     */
    private ArrayList<String> supportedTypes = new ArrayList<>();
    /**
     * Attachment limit in megabytes, 20 until the server's max_size replaces it; 20 becomes 20 *
     * 1024 * 1024 = 20971520 bytes in uploadFileToServer.
     */
    private int attachMaxSize = 20;

    // attach file request
    private Uri selectedFileUri;

    /**
     * Built by every loadMessages call from the response's from/to name, image and type, and
     * passed to the adapter.
     */
    private Contact fromContact;
    private Contact toContact;

    /**
     * Views of this screen, built once per onCreateView.
     */
    private ViewHolder viewHolder;

    //Tags used in the JSON
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";

    /**
     * Keys of the paged wrapper inside a data object: result holds current_page, last_page and the
     * data array.
     */
    private static final String TAG_RESULT = "result";
    private static final String TAG_DATA_CURRENT_PAGE = "current_page";
    private static final String TAG_DATA_LAST_PAGE = "last_page";

    /**
     * Keys read from a data object to build the two Contact objects; from_type and to_type also
     * serve as request parameter names.
     */
    private static final  String TAG_TITLE = "title";
    private static final  String TAG_FROM_IMAGE = "from_image";
    private static final  String TAG_FROM_NAME = "from_name";
    private static final  String TAG_FROM_TYPE = "from_type";
    private static final  String TAG_TO_IMAGE = "to_image";
    private static final  String TAG_TO_NAME = "to_name";
    private static final  String TAG_TO_TYPE = "to_type";


    /**
     * messages is the flat array used when a reply is not paged; message is both a reply key and
     * the user-mode text parameter, while input is the admin-mode text parameter.
     */
    private static final String TAG_MESSAGES = "messages";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_INPUT = "input";

    // REQUEST TAG
    private static final String TAG_GET_MESSAGES = "get_messages";
    /**
     * Tags used both to queue Volley requests and to label log lines.
     */
    private static final String TAG_SEND_MESSAGE = "send_message";
    private static final String TAG_REMOVE_MESSAGE = "remove_message";

    private static final String TAG_UPLOAD_FILE = "upload_file";
    private static final String TAG_GET_UPLOAD_FILE_TYPE = "get_upload_file_type";

    // UPLOAD IMAGE
    private static final String TAG_UPLOAD_IMAGE_ADMIN = "upload_image_admin";

    /**
     * Form field sent by the file upload only when adminFlag is 1.
     */
    private static final String TAG_ADMIN_FLAG = "admin_flag";

    /**
     * Keys of the upload-file-type reply.
     */
    private static final String TAG_SUPPORTED_TYPES = "supported_types";
    private static final String TAG_MAX_SIZE = "max_size";

    /**
     * Parameter carrying the view uid of the message to remove.
     */
    private static final String TAG_VIEW_UID = "view_uid";

    /**
     * Reads the conversation parties from the activity's intent, prefills the input, wires every
     * listener through init and, on the first creation only, fetches page 1.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_conversation, container, false);

        // Built from both the layout and the activity, since the toolbar title lives in the
        // activity's view rather than this fragment's layout.
        viewHolder = new ViewHolder(rootView, getActivity());


        // Stored as the root view's tag so the holder can be fetched back from the view.
        rootView.setTag(viewHolder);

        Intent i = getActivity().getIntent();

        from_view_uid = i.getStringExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID);
        // A missing uid becomes "-" so later query strings and form fields carry "-" instead of
        // null.
        if (from_view_uid == null) {
            from_view_uid = "-";
        }

        from_type = i.getIntExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 0);

        to_view_uid = i.getStringExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID);
        if (to_view_uid == null) {
            to_view_uid = "-";
        }

        to_type = i.getIntExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);

        adminFlag = i.getIntExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 0);


        // Optional draft text from the intent; the cursor is moved to its end so typing continues
        // after it.
        String content = i.getStringExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT);
        if (content != null) {
            viewHolder.inputText.setText(content);
            int lastPos = viewHolder.inputText.getText().length();
            viewHolder.inputText.setSelection(lastPos);
        }

        // Starts true so the scroll listener cannot queue its own page request before the initial
        // fetch below has finished.
        isLoading = true;

        init();

        //init the conversation the first time
        if(isFirst){
            // Zero makes getMessagesOnline request page 1 (currentPage + 1).
            currentPage = 0;

            isFirst = false;

            getMessages();
        }

        return rootView;
    }

    /**
     * Sets up preferences, the read permission request, the photo dialog and all listeners; it
     * runs after the intent fields are read because adminFlag decides whether attachments are
     * offered.
     */
    private void init() {
        // prefManager
        prefManager = new PrefManager(getActivity());

        // get image permission
        if(getActivity() != null) {
            // Asks up front for the image permission named by FunctionsGlobal, using the same
            // request code that onRequestPermissionsResult checks.
            if (ActivityCompat.checkSelfPermission(getActivity(), FunctionsGlobal.getImagePermission()) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{FunctionsGlobal.getImagePermission()}, ConstantRequests.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            }
        }

        // pDialog
        pDialog = new ProgressDialog(getActivity());
        // Non-cancelable so the photo upload dialog cannot be dismissed by the user while the
        // upload runs.
        pDialog.setCancelable(false);

        // photo button: pick and crop an image
        viewHolder.photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the cropper with this fragment as the target, so the cropped image comes
                // back to onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity().start(getContext(), MessageConversationFragment.this);
            }
        });

        // attach
        if(prefManager.getAllowSendFile() == 1 && adminFlag == 0) {
            // Attachments need both the allow-send-file preference set to 1 and user mode; the
            // allowed types and size are requested right away so they can arrive before a file is
            // picked.
            viewHolder.attachButton.setVisibility(View.VISIBLE);
            viewHolder.attachButtonLayout.setVisibility(View.VISIBLE);

            getUploadFileType();

            viewHolder.attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Generic picker for any openable content; filtering by type happens later
                    // against supportedTypes, not in the picker.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.message_conversation_attach)), ConstantRequests.REQUEST_READ_MESSAGE_ATTACH);
                    } catch (ActivityNotFoundException e) {
                        // Shown when no app on the device can handle the chooser intent.
                        Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_not_found), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            viewHolder.attachButton.setVisibility(View.GONE);
            viewHolder.attachButtonLayout.setVisibility(View.GONE);
        }

        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty input sends nothing.
                if(viewHolder.inputText.getText().length() > 0) {
                    sendMessage(viewHolder.inputText.getText().toString());
                }
            }
        });

        // switch the send button icon depending on the input text
        viewHolder.inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send icon shows whether there is any text to send.
                if(s.length()>0){
                    viewHolder.sendButton.setImageResource(R.drawable.send_on);
                } else {
                    viewHolder.sendButton.setImageResource(R.drawable.send_off);
                }
            }
        });

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                // Fills r with the part of the window left visible, which shrinks when the soft
                // keyboard covers the bottom.
                rootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // Example: root height 2000 with a visible frame from 0 to 1200 gives 800, above
                // the 500 px threshold, so the keyboard counts as open and the list jumps to its
                // last row; a frame covering all 2000 gives 0 and counts as closed.
                if (keypadHeight > 500) {
                    // keyboard is opened
                    scrollMyListViewToBottom(true);
                    showKeyboard = true;
                } else {
                    // keyboard is closed
                    showKeyboard = false;
                }
            }
        });

        /* load more messages on scroll to the top */
        viewHolder.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list is at its very top only when the first row is visible and either no
                // child exists or the first child's top is not above the list's top.
                if (firstVisibleItem == 0) {
                    View v = view.getChildAt(0);
                    if (v == null || v.getTop() >= 0) {
                        // top of the screen
                        if(!isLoading && currentPage < numPage) {
                            // isLoading keeps repeated scroll events from queuing duplicate
                            // requests and currentPage < numPage stops after the last page;
                            // example: after page 1 of 3 loads, reaching the top asks for page 2.
                            getMessages();
                        }
                    }
                }
            }
        });
    }

    /**
     * Routes two results: a cropped image goes to uploadImage, and a picked attachment goes to
     * uploadFileDialog once the image permission is held.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before the result code is checked; it is only used in the OK
            // and error branches.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUriContent();

                uploadImage(resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // A crop failure is only logged; the user gets no message.
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if(requestCode == ConstantRequests.REQUEST_READ_MESSAGE_ATTACH) {
            if(resultCode == Activity.RESULT_OK) {
                // Kept in a field so onRequestPermissionsResult can start the upload once the
                // permission is granted.
                selectedFileUri = data.getData();

                if(getActivity() != null) {
                    if (selectedFileUri != null) {
                        // Without the permission the upload waits: the permission is requested and
                        // the stored uri is picked up when the grant comes back.
                        if (ActivityCompat.checkSelfPermission(getActivity(), FunctionsGlobal.getImagePermission()) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{FunctionsGlobal.getImagePermission()}, ConstantRequests.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                        } else {
                            try {
                                // Any exception while starting the upload turns into a
                                // cannot-access toast instead of propagating.
                                uploadFileDialog(selectedFileUri);
                            } catch (Exception e) {
                                e.printStackTrace();

                                Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resumes a pending attachment once the image permission is granted; a denial or an empty
     * result array leaves the file unsent without a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == ConstantRequests.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (getActivity() != null) {
                    if (selectedFileUri != null) {
                        try {
                            uploadFileDialog(selectedFileUri);
                        } catch (Exception e) {
                            e.printStackTrace();

                            Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the indeterminate attachment dialog, then runs the blocking upload on a new thread
     * because HttpURLConnection network I/O is not allowed on the main thread.
     */
    private void uploadFileDialog(final Uri selectedFileUri) {
        if (selectedFileUri != null) {
            dialog = ProgressDialog.show(getActivity(), null, getString(R.string.message_conversation_attach_dialog_loading), true);
            new Thread(new Runnable() {
                public void run() {
                    uploadFileToServer(selectedFileUri);
                }
            }).start();
        } else {
            // Reached only for a null uri; no dialog is shown in that case.
            Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_upload), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a worker thread: checks the type, posts a multipart form with the file and the
     * conversation fields, reads the whole reply and, on success, reloads the conversation on the
     * UI thread. It returns -1 on every path, and uploadFileDialog ignores the value.
     */
    public int uploadFileToServer(Uri uri) {
        String path = uri.toString();

        // The same string is matched as-is against supportedTypes and, when the file name has no
        // dot, appended to it as an extension.
        final String mimeType = FunctionsGlobal.getMimeType(getContext(), uri);
        if(!supportedTypes.contains(mimeType)) {
            if(getActivity() != null) {
                // Toasts are posted with runOnUiThread because this method runs off the main
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            dialog.dismiss();
            return -1;
        }

        // Limit in bytes; example: attachMaxSize 20 gives 20971520.
        final int maxBufferSize = attachMaxSize * 1024 * 1024;
        InputStream is = null;

        // The file name is the last '/' segment of the uri string; example: a uri ending in /1234
        // with getMimeType returning "pdf" gives "1234.pdf", while a segment that already contains
        // a dot is kept unchanged.
        String[] filePathSplit = path.split("/");
        String fileName = filePathSplit[filePathSplit.length-1];
        if(!fileName.contains(".")) {
            fileName += "." + mimeType;
        }

        try {
            is = getContext().getContentResolver().openInputStream(uri);

            // open a URL connection to the upload url
            URL url = new URL(ConstantsUrl.URL_MESSAGE_CONVERSATION_UPLOAD_FILE);
            // Open a HTTP  connection to  the URL
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary is the literal *****: each part below starts with --*****\r\n and the
            // body ends with --*****--\r\n, the closing form multipart/form-data requires.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            // The file name also travels as a request header named uploaded_file, beside the form
            // part.
            conn.setRequestProperty("uploaded_file", fileName);

            // First part header for the file; its bytes follow the blank line.
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.writeBytes("--*****\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\""+ fileName + "\"\r\n");
            outputStream.writeBytes("\r\n");

            // readUpTo stops soon after the limit is passed, so a size above maxBufferSize shows
            // the file is too large without reading all of it; example: a 25 MB file against
            // 20971520 stops after about 20971520 + 8192 bytes and takes the else branch.
            ByteArrayOutputStream fileBytes = readUpTo(is, maxBufferSize);
            int bytesAvailable = fileBytes.size();
            if(bytesAvailable <= maxBufferSize) {
                // write the file into form...
                fileBytes.writeTo(outputStream);
                // send multipart form data necesssary after file data

                // add parameters
                outputStream.writeBytes("\r\n");

                final String TAG_TWO_HYPHENS_BOUNDARY = "--*****\r\n";

                // Token, language, both parties and the app uid go as text parts after the file,
                // each in its own boundary-delimited part written by putParams.
                putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, ConstantsTag.TAG_HL, prefManager.getLanguage());
                putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, TAG_FROM_TYPE, String.valueOf(from_type));
                putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, TAG_FROM_VIEW_UID, from_view_uid);
                putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, TAG_TO_TYPE, String.valueOf(to_type));
                putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, TAG_TO_VIEW_UID, to_view_uid);
                if(adminFlag == 1) {
                    putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, TAG_ADMIN_FLAG, String.valueOf(adminFlag));
                }

                putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // Closing boundary; nothing may be written after it.
                outputStream.writeBytes("--*****--\r\n");

                // getInputStream sends the body and waits for the reply; an HTTP error status
                // makes it throw an IOException, which lands in the catch blocks below.
                conn.getInputStream();

                InputStream responseStream = conn.getInputStream();

                StringBuffer stringBuffer = new StringBuffer();

                // Reads the reply one byte at a time until end of stream, appending each byte as
                // one char.
                while (true) {
                    int ch = responseStream.read();
                    if (ch == -1) {
                        break;
                    }
                    stringBuffer.append((char) ch);
                }

                String response = stringBuffer.toString();

                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_FILE, ConstantsTag.TAG_LOG_RESPONSE, response));

                //response stream
                if(getActivity() != null) {
                    // The reply is parsed only while the fragment is still attached; otherwise it
                    // is logged and dropped.
                    try {
                        // This endpoint reports failure through an error flag, unlike the send and
                        // load endpoints, which use a success flag.
                        JSONObject jObj = new JSONObject(response);
                        // check for error node in json
                        boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                        if (!error) {
                            // The message object carries the refreshed conversation; passing
                            // scrollToBottom false makes loadMessages read its flat messages array
                            // in user mode.
                            if(!jObj.isNull(TAG_MESSAGE)) {
                                final JSONObject jMessage = jObj.getJSONObject(TAG_MESSAGE);

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // Reset before loading; the flat path in loadMessages
                                            // then sets both currentPage and numPage to 1.
                                            currentPage = 0;

                                            loadMessages(jMessage, false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            // error
                            final String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            });

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_FILE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //close the streams //
                is.close();
                // Streams are closed only on this success path; the catch blocks leave them to the
                // garbage collector.
                outputStream.flush();
                outputStream.close();
            } else {
                // The too-large message shows the limit in megabytes, e.g. 20.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.message_conversation_attach_error_max_size), attachMaxSize), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }  catch (MalformedURLException ex) {
            dialog.dismiss();
            ex.printStackTrace();

            Log.e(TAG, "error: " + ex.getMessage(), ex);
        }  catch (Exception ex) {
            dialog.dismiss();
            ex.printStackTrace();

            Log.e(TAG, "Exception : " + ex.getMessage(), ex);
        }
        // Reached after success, after the size rejection and after a caught exception, so the
        // attachment dialog is dismissed once the thread finishes.
        dialog.dismiss();
        return -1;
    }

    /**
     * Writes one text field as a multipart part: boundary line, Content-Disposition naming the
     * field, a blank line, the UTF-8 value and CRLF; example: to_type with value 2 writes
     * --*****\r\n, the header, \r\n, 2, \r\n. An IOException is printed and swallowed, so the
     * caller keeps writing, while a null value throws NullPointerException out of getBytes, which
     * is not caught here.
     */
    private void putParams(DataOutputStream outputStream, final String TAG_CRLF, final String TAG_TWO_HYPHENS_BOUNDARY, String variableName, String variableValue) {
        try {
            outputStream.writeBytes(TAG_TWO_HYPHENS_BOUNDARY);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+variableName+""+"\""+ TAG_CRLF);
            outputStream.writeBytes(TAG_CRLF);
            outputStream.write(variableValue.getBytes(StandardCharsets.UTF_8));
            outputStream.writeBytes(TAG_CRLF);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void getUploadFileType() {
        // Without a connection only a toast appears, and supportedTypes stays empty, so every
        // attachment is refused until the screen is opened again online.
        if(FunctionsGlobal.isOnline(getActivity())) {
            getUploadFileTypeOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the allowed attachment types and size limit for this sender; on success it replaces
     * attachMaxSize and supportedTypes, leaving either one unchanged when its key is null.
     */
    public void getUploadFileTypeOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MESSAGE_CONVERSATION_UPLOAD_FILE_TYPE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_GET_UPLOAD_FILE_TYPE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // check for error node in json
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {

                                // success

                                if(!jObj.isNull(TAG_MAX_SIZE)) {
                                    attachMaxSize = jObj.getInt(TAG_MAX_SIZE);
                                }

                                if(!jObj.isNull(TAG_SUPPORTED_TYPES)) {
                                    // A fresh list replaces the old one, so types from an earlier
                                    // reply are dropped; an entry that fails getString is skipped
                                    // and the rest are kept.
                                    supportedTypes = new ArrayList<>();
                                    JSONArray supportedTypeArray = jObj.getJSONArray(TAG_SUPPORTED_TYPES);

                                    for(int i=0; i < supportedTypeArray.length(); i++) {
                                        try {
                                            supportedTypes.add(supportedTypeArray.getString(i));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            } else {
                                // error
                                String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_GET_UPLOAD_FILE_TYPE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the previous limit and types stay in force.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_GET_UPLOAD_FILE_TYPE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Posting parameters
                Map<String, String> params = new HashMap<>();

                // This endpoint authenticates with the user token as a form field rather than a
                // bearer header.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_FROM_TYPE, String.valueOf(from_type));
                params.put(TAG_FROM_VIEW_UID, from_view_uid);

                return params;
            }

        };

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_GET_UPLOAD_FILE_TYPE);
    }

    /**
     * Sending the message to the server
     */
    private void sendMessage(String input){
        // Offline sends show a toast and leave the typed text in the input.
        if(FunctionsGlobal.isOnline(getActivity())) {
            sendMessageOnline(input);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the text as a new message; admin mode uses the admin URL and sends only the receiver
     * plus the text as input, user mode also sends the sender and puts the text under message.
     */
    public void sendMessageOnline(final String input){
        // The field is cleared before the request is queued, so the text survives only in the
        // input value captured by getParams.
        viewHolder.inputText.setText(null);
        String url;

        if(adminFlag == 1) {
            url = ConstantsUrl.URL_APP_ADMIN_SEND_MESSAGE;
        } else {
            url = ConstantsUrl.URL_APP_USER_MESSAGE_SEND;
        }

        strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SEND_MESSAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {

                    JSONObject jObj = new JSONObject(response);
                    // check for success node in json
                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    // The send endpoint signals success with a success flag rather than an error
                    // flag.
                    if (success) {
                        // success

                        if(!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            // Reset before reloading; scrollToBottom true makes loadMessages read
                            // the paged result, whose page 1 replaces the list and jumps to the
                            // newest row.
                            currentPage = 0;

                            JSONObject dataObject = jObj.getJSONObject(ConstantsTag.TAG_DATA);

                            loadMessages(dataObject, true);
                        }
                    } else {
                        // error
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SEND_MESSAGE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged at info level; the input was already cleared, so the
                // text is not restored.
                NetworkResponse errorRes = error.networkResponse;
                if (errorRes != null && errorRes.data != null) {
                    String jsonError = new String(errorRes.data);
                    Log.i(TAG, jsonError);
                }
            }

        }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Authorization uses the stored bearer token; the same headers are sent by
                // getMessagesOnline and the photo upload.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                // Posting parameters
                Map<String, String> params = new HashMap<>();

                params.put(TAG_TO_TYPE, String.valueOf(to_type));
                params.put(TAG_TO_VIEW_UID, to_view_uid);

                if(adminFlag == 1) {
                    params.put(TAG_INPUT, input);
                } else {
                    params.put(TAG_FROM_TYPE, String.valueOf(from_type));
                    params.put(TAG_FROM_VIEW_UID, from_view_uid);
                    params.put(TAG_MESSAGE, input);
                }

                return params;
            }

        };

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SEND_MESSAGE);
    }

    // load messages
    private void loadMessages(JSONObject dataObject, boolean scrollToBottom) throws JSONException {
        // List sizes before and after an older page is added, used to keep the reading position.
        int previewMessages = 0;
        int totalMessages = 0;

        String title = null;
        if(!dataObject.isNull(TAG_TITLE))
            title = dataObject.getString(TAG_TITLE);

        // A missing title leaves null, which the TextView shows as empty text.
        viewHolder.toolbarText.setText(title);

        String fromName = null;
        if(!dataObject.isNull(TAG_FROM_NAME))
            fromName = dataObject.getString(TAG_FROM_NAME);

        String fromImage = null;
        if(!dataObject.isNull(TAG_FROM_IMAGE))
            fromImage = dataObject.getString(TAG_FROM_IMAGE);

        // Missing types default to 0, like the intent extras.
        int fromType = 0;
        if(!dataObject.isNull(TAG_FROM_TYPE))
            fromType = dataObject.getInt(TAG_FROM_TYPE);

        fromContact = new Contact(fromName, fromImage, fromType);

        String toName = null;
        if(!dataObject.isNull(TAG_TO_NAME))
            toName = dataObject.getString(TAG_TO_NAME);

        String toImage = null;
        if(!dataObject.isNull(TAG_TO_IMAGE))
            toImage = dataObject.getString(TAG_TO_IMAGE);

        int toType = 0;
        if(!dataObject.isNull(TAG_TO_TYPE))
            toType = dataObject.getInt(TAG_TO_TYPE);

        toContact = new Contact(toName, toImage, toType);


        // Paged replies come from the load and send endpoints and from admin-mode uploads; the
        // flat branch serves the file upload and removal replies in user mode.
        if(adminFlag == 1 || scrollToBottom) {
            if(!dataObject.isNull(TAG_RESULT)) {
                JSONObject resultObject = dataObject.getJSONObject(TAG_RESULT);

                // current_page and last_page are read without null checks, so a result object
                // lacking them throws JSONException to the caller.
                currentPage = resultObject.getInt(TAG_DATA_CURRENT_PAGE);
                numPage = resultObject.getInt(TAG_DATA_LAST_PAGE);

                if(!resultObject.isNull(ConstantsTag.TAG_DATA)) {
                    // Page 1 replaces the list; any other page is parsed into the existing list
                    // with the return value discarded, and the size difference counts the rows
                    // added. Example: 20 rows plus a 20-row page 2 give previewMessages 20 and
                    // totalMessages 40.
                    if (currentPage != 1) {
                        previewMessages = messages.size();
                        Message.fromJsonMessageConversation(resultObject.getJSONArray(ConstantsTag.TAG_DATA), messages);
                        totalMessages = messages.size();
                    } else {
                        messages = Message.fromJsonMessageConversation(resultObject.getJSONArray(ConstantsTag.TAG_DATA), new ArrayList<Message>());
                    }
                }
            }
        } else {
            // A flat reply is treated as the single page, so the scroll listener stops asking for
            // more.
            currentPage = 1;
            numPage = 1;

            // getJSONArray throws JSONException when the messages key is absent.
            messages = Message.fromJsonMessageConversation(dataObject.getJSONArray(TAG_MESSAGES), new ArrayList<Message>());
        }

        // A new adapter is built on every load, receiving the current strReq and this fragment.
        messageAdapter = new MessageConversationAdapter(getContext(), R.layout.list_message_conversation_left, messages, fromContact, toContact, prefManager, strReq, this);

        viewHolder.listView.setAdapter(messageAdapter);

        // Page 1 jumps to the newest row; after an older page the selection goes to totalMessages
        // - previewMessages - 1, which is 40 - 20 - 1 = 19 in the example above.
        if(currentPage == 1) {
            scrollMyListViewToBottom(false);
        } else {
            viewHolder.listView.setSelection(totalMessages - previewMessages - 1);
        }

        // Cleared last so the scroll listener can ask for the next page only after the list is
        // rebuilt; if parsing throws earlier, the calling handler in getMessagesOnline clears it
        // instead.
        isLoading = false;
    }

    // get messages from the server
    private void getMessages(){
        // Offline, isLoading keeps its current value, so the initial load leaves scroll paging
        // blocked until another load succeeds.
        if(FunctionsGlobal.isOnline(getActivity())) {
            getMessagesOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests page currentPage + 1 with GET, building the query string by concatenation; example:
     * currentPage 0 asks for page=1, currentPage 2 for page=3. Admin mode sends only the receiver,
     * user mode sends both parties.
     */
    public void getMessagesOnline(){
        // Set before the request so scroll events during the round trip do not queue another page.
        isLoading = true;
        String url;

        if(adminFlag == 1) {
            url = ConstantsUrl.URL_APP_ADMIN_GET_MESSAGE + "?to_type=" + to_type
                    + "&to_view_uid=" + to_view_uid
                    + "&page=" + (currentPage+1);
        } else {
            url = ConstantsUrl.URL_APP_USER_MESSAGE_SHOW + "?from_type=" + from_type
                    + "&from_view_uid=" + from_view_uid
                    + "&to_type=" + to_type
                    + "&to_view_uid=" + to_view_uid
                    + "&page=" + (currentPage+1);
        }

        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_GET_MESSAGES, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);

                            // check for success node in json
                            boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (success) {
                                // success

                                if(!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject dataObject = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                                    // scrollToBottom true selects the paged branch of
                                    // loadMessages.
                                    loadMessages(dataObject, true);
                                }
                            } else {
                                // error
                                String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_GET_MESSAGES, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                // Each failure path clears isLoading so reaching the top again can
                                // retry.
                                isLoading = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isLoading = false;
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors clear isLoading too and log the error body at info level when one
                // exists.
                isLoading = false;
                NetworkResponse errorRes = error.networkResponse;
                if (errorRes != null && errorRes.data != null) {
                    String jsonError = new String(errorRes.data);
                    Log.i(TAG, jsonError);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

        };

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_GET_MESSAGES);
    }

    // UPLOAD IMAGE
    // crop image for upload
    private void uploadImage(Uri resultUri) {
        // Offline, the cropped image is not uploaded and only a toast appears.
        if(FunctionsGlobal.isOnline(getActivity())) {
            if(getActivity() != null) {
                if (resultUri != null) {
                    try {
                        uploadImageDialog(resultUri);
                    } catch (Exception e) {
                        e.printStackTrace();

                        Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the photo dialog, then uploads on a new thread for the same reason as
     * uploadFileDialog.
     */
    private void uploadImageDialog(final Uri selectedFileUri) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        new Thread(new Runnable() {
            public void run() {
                uploadImageToServer(selectedFileUri);
            }
        }).start();
    }

    /**
     * Same multipart upload as uploadFileToServer, but for the cropped photo: a fixed list of png,
     * jpg and jpeg, a 2 MB cap, a part named image, bearer-token headers instead of token fields,
     * and a reply checked by success and data that reloads the paged conversation. It also returns
     * -1 on every path.
     */
    public int uploadImageToServer(Uri uri) {
        // This local list shadows the supportedTypes field, so server-provided attachment types do
        // not apply to photos.
        ArrayList<String> supportedTypes = new ArrayList<>();
        supportedTypes.add("png");
        supportedTypes.add("jpg");
        supportedTypes.add("jpeg");

        String path = uri.toString();

        final String mimeType = FunctionsGlobal.getMimeType(getContext(), uri);
        if(!supportedTypes.contains(mimeType)) {
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            hideDialog();
            return -1;
        }

        // 2 * 1024 * 1024 = 2097152 bytes.
        final int maxBufferSize = 2 * 1024 * 1024;
        InputStream is = null;

        String[] filePathSplit = path.split("/");
        String fileName = filePathSplit[filePathSplit.length-1];
        if(!fileName.contains(".")) {
            fileName += "." + mimeType;
        }

        try {
            is = getContext().getContentResolver().openInputStream(uri);

            String url;

            // Admin and user photo messages go to different endpoints, matching the split in
            // sendMessageOnline.
            if(adminFlag == 1) {
                url = ConstantsUrl.URL_APP_ADMIN_SEND_IMAGE;
            } else {
                url = ConstantsUrl.URL_APP_USER_MESSAGE_IMAGE_SEND;
            }

            // open a URL connection to the upload url
            URL urll = new URL(url);
            // Open a HTTP  connection to  the URL
            HttpURLConnection conn = (HttpURLConnection) urll.openConnection();

            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            // The file name also travels as a request header named image.
            conn.setRequestProperty("image", fileName);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
            conn.setRequestProperty("Accept-Language", prefManager.getLanguage());

            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.writeBytes("--*****\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\""+ fileName + "\"\r\n");
            outputStream.writeBytes("\r\n");

            ByteArrayOutputStream fileBytes = readUpTo(is, maxBufferSize);
            int bytesAvailable = fileBytes.size();
            if(bytesAvailable <= maxBufferSize) {
                // write the file into form...
                fileBytes.writeTo(outputStream);
                // send multipart form data necesssary after file data...

                // add parameters
                outputStream.writeBytes("\r\n");

                final String TAG_TWO_HYPHENS_BOUNDARY = "--*****\r\n";

                // Receiver fields are always sent; sender fields only in user mode, like the text
                // parameters of sendMessageOnline.
                RequestsGlobal.putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, TAG_TO_TYPE, String.valueOf(to_type));
                RequestsGlobal.putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, TAG_TO_VIEW_UID, to_view_uid);

                if(adminFlag != 1) {
                    RequestsGlobal.putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, TAG_FROM_TYPE, String.valueOf(from_type));
                    RequestsGlobal.putParams(outputStream, "\r\n", TAG_TWO_HYPHENS_BOUNDARY, TAG_FROM_VIEW_UID, from_view_uid);
                }

                outputStream.writeBytes("--*****--\r\n");

                conn.getInputStream();

                InputStream responseStream = conn.getInputStream();

                StringBuffer stringBuffer = new StringBuffer();

                while (true) {
                    int ch = responseStream.read();
                    if (ch == -1) {
                        break;
                    }
                    stringBuffer.append((char) ch);
                }

                final String response = stringBuffer.toString();

                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE_ADMIN, ConstantsTag.TAG_LOG_RESPONSE, response));

                // close the streams
                is.close();
                // Streams are closed here, before the reply is parsed, since the whole reply is
                // already in memory.
                outputStream.flush();
                outputStream.close();

                //response stream
                if(getActivity() != null) {
                    try {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE_ADMIN, ConstantsTag.TAG_LOG_RESPONSE, response));

                        JSONObject jObj = new JSONObject(response);
                        // check for success node in json
                        if (!jObj.isNull(ConstantsTag.TAG_SUCCESS)) {
                            boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (success) {
                                // The dialog is closed before the reload is posted to the UI
                                // thread.
                                hideDialog();
                                if(!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                    final JSONObject jMessage = jObj.getJSONObject(ConstantsTag.TAG_DATA);

                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Reset so loadMessages treats the paged reply as a
                                                // fresh load; page 1 then replaces the list.
                                                currentPage = 0;

                                                loadMessages(jMessage, true);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The limit shown is 2 to match the 2 MB cap above.
                            Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.message_conversation_attach_error_max_size), 2), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }  catch (MalformedURLException ex) {
            hideDialog();
            ex.printStackTrace();

            Log.e(TAG, "error: " + ex.getMessage(), ex);
        }  catch (Exception ex) {
            hideDialog();
            ex.printStackTrace();

            Log.e(TAG, "Exception : " + ex.getMessage(), ex);
        }
        // Closes the photo dialog after success, rejection or a caught exception; hideDialog does
        // nothing if it is already closed.
        hideDialog();
        return -1;
    }

    /**
     * Scroll the listview to bottom
     */
    private void scrollMyListViewToBottom(Boolean smooth) {
        // Does nothing before the first adapter exists, e.g. when the keyboard opens before any
        // load finishes; setSelection jumps without animation.
        if(messageAdapter != null) {
            viewHolder.listView.setSelection(messageAdapter.getCount() - 1);
        }
    }

    /**
     * Reloads from page 1 by resetting currentPage; the reply replaces the list and scrolls to the
     * newest row.
     */
    public void refreshMessage() {
        currentPage = 0;

        getMessages();
    }

    @Override
    public void onStop() {
        // Only the most recent request is cancelled; threads already uploading a file or photo
        // keep running.
        if(strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    private void showDialog() {
        // Checks isShowing first so repeated calls do not stack or fail.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Re-arms the first-load fetch for the next onCreateView of a new lifecycle.
        isFirst = true;
    }

    /**
     * Gate before removal: needs a connection and a logged-in user, refuses in admin mode, and
     * skips while the hosting activity is finishing. The argument is the message's view uid.
     */
    public void removeMessage(String message) {
        if(FunctionsGlobal.isOnline(getActivity())) {
            if(prefManager.isLoggedIn()) {
                if (adminFlag == 1) {
                    Toast.makeText(getContext(), R.string.not_owner, Toast.LENGTH_SHORT).show();
                } else if (!((Activity) getContext()).isFinishing()) {
                    removeMessageOnline(message);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the removal with the user token and both parties; the reply's message object reloads
     * the conversation through the flat branch of loadMessages.
     */
    private void removeMessageOnline(final String view_uid) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MESSAGE_REMOVE_MESSAGE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // check for error node in json
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            // Like the file upload, this endpoint reports failure with an error
                            // flag.
                            if (!error) {
                                // success

                                if(!jObj.isNull(TAG_MESSAGE)) {
                                    // Reset before reloading; the flat path then sets page 1 of 1.
                                    currentPage = 0;

                                    JSONObject messageObject = jObj.getJSONObject(TAG_MESSAGE);

                                    loadMessages(messageObject, false);
                                }
                            } else {
                                // error
                                String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and the list stays as it was.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Posting parameters
                Map<String, String> params = new HashMap<>();

                // Removal authenticates with the user token as a form field, like
                // getUploadFileTypeOnline.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_FROM_TYPE, String.valueOf(from_type));
                params.put(TAG_FROM_VIEW_UID, from_view_uid);
                params.put(TAG_TO_TYPE, String.valueOf(to_type));
                params.put(TAG_TO_VIEW_UID, to_view_uid);

                return params;
            }

        };

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_REMOVE_MESSAGE);
    }

    // the two parties as this conversation shows them, once loaded (null before)
    public Contact getFromContact() {
        return fromContact;
    }

    public Contact getToContact() {
        return toContact;
    }

    /**
     * Holds the views this screen uses so they are looked up once per onCreateView.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final EditText inputText;
        public final ImageButton photoButton;
        public final ImageButton attachButton;
        public final ImageButton sendButton;
        public final ListView listView;
        public final LinearLayout attachButtonLayout;

        public ViewHolder(View view, Activity activity) {
            // The title view comes from the activity, not this fragment's layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            inputText = view.findViewById(R.id.msg_input);
            photoButton = view.findViewById(R.id.btn_photo);
            attachButton = view.findViewById(R.id.btn_attach);
            sendButton = view.findViewById(R.id.btn_send);
            listView = view.findViewById(R.id.list);
            attachButtonLayout = view.findViewById(R.id.btn_attach_layout);
        }
    }

    /** The stream's bytes, read until it ends or they pass maxSize: available() may tell less than the stream holds. */
    private static ByteArrayOutputStream readUpTo(InputStream is, int maxSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        // The size check runs before each read, so reading stops after the first chunk that pushes
        // the total past maxSize, giving at most maxSize + 8192 bytes; a stream of exactly maxSize
        // bytes reads once more to reach end of stream and still passes the callers' <= check.
        while (bytes.size() <= maxSize && (bytesRead = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, bytesRead);
        }
        return bytes;
    }
}
