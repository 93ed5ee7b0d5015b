/*
 * Drives a row of text inputs that make up a code: typing into a box moves the focus to the next
 * one, and text in the last box, or a press of the validate button, sends the joined code once
 * every box holds text. Sending first checks the connection and then the login, and then hands the
 * code to the subclass's verifyOnline. That method is expected to disable the inputs with
 * setInputEnabled, show pDialog and keep its request in strReq. onStop cancels that request and,
 * if no reply was delivered, re-enables the inputs, because the listeners of a cancelled request
 * will not run to do it.
 */
package com.renberel.kiospasjambi.act.auth;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

/**
 * Base of the screens that take the six-digit code mailed to the user (VerifyEmailActivity,
 * VerifyChangeEmailActivity). Each input moves the focus on once filled and the last one sends the
 * code, as does the validate button when all six are filled; the screen sends it its own way
 * (verifyOnline) while the inputs are disabled.
 */
public abstract class VerifyCodeActivity extends CustomActivity {

    protected PrefManager prefManager;
    protected ProgressDialog pDialog;
    protected StringRequest strReq;
    protected ViewHolder viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the ViewHolder looks up its views. getLayoutId runs here,
        // inside the subclass's call to super.onCreate, so it cannot rely on fields the subclass
        // sets after that call.
        setContentView(getLayoutId());

        viewHolder = new ViewHolder(findViewById(android.R.id.content));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The default title is cleared so that only toolbarTitle shows the screen's title.
            setTitle(null);

            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, viewHolder.toolbarTitle);
        }
        viewHolder.toolbarTitle.setText(getString(R.string.verify_toolbar_title));

        prefManager = new PrefManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a request is running; the response
        // listeners and onStop close it.
        pDialog.setCancelable(false);

        // Runs before the rest of the subclass's onCreate, so the listeners are in place before
        // the subclass sets its texts.
        init();
    }

    /**
     * Layout with the toolbar, the header and sub texts, the six inputs and the validate button.
     */
    protected abstract int getLayoutId();

    /**
     * Message shown when the validate button is pressed before all six digits are given.
     */
    protected abstract int getNotCompleteMessageId();

    /**
     * Sends the code; called only when the user is online and logged in.
     */
    protected abstract void verifyOnline(String pin);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        CustomColor.changeBackgroundColorCustomCircle(this, viewHolder.validateButton, 10);

        for (int i = 0; i < viewHolder.inputs.length; i++) {
            // Copied into a final local so that each watcher knows which box it belongs to.
            final int position = i;
            viewHolder.inputs[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Emptying a box, as a deletion does, neither moves the focus nor sends
                    // anything.
                    if (editable.length() == 0) return;

                    if (position < viewHolder.inputs.length - 1) {
                        viewHolder.inputs[position + 1].requestFocus();
                    } else if (isComplete()) {
                        verify();
                    }
                }
            });
        }
        // Starts the cursor in the first box.
        viewHolder.inputs[0].requestFocus();

        viewHolder.validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isComplete()) {
                    verify();
                } else {
                    Toast.makeText(VerifyCodeActivity.this, getString(getNotCompleteMessageId()), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean isComplete() {
        for (EditText input : viewHolder.inputs) {
            // One empty box is enough to refuse. Only the text length decides; the characters are
            // not checked.
            if (input.getText().length() == 0) return false;
        }
        return true;
    }

    private String getPin() {
        StringBuilder pin = new StringBuilder();
        for (EditText input : viewHolder.inputs) {
            // Boxes are joined in array order, so ViewHolder.inputs fixes the order of the code.
            pin.append(input.getText().toString());
        }
        return pin.toString();
    }

    /**
     * Disables the button and every box together, so the code cannot be sent again while a request
     * is in flight.
     */
    protected void setInputEnabled(boolean enabled) {
        viewHolder.validateButton.setEnabled(enabled);
        for (EditText input : viewHolder.inputs) {
            input.setEnabled(enabled);
        }
    }

    private void verify() {
        // The connection is checked before the login, so when both are missing only the connection
        // message shows.
        if (!FunctionsGlobal.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            verifyOnline(getPin());
        }
    }

    @Override
    public void onStop() {
        // Cancel the pending request, if any
        if (strReq != null) {
            // A cancelled request never calls its listeners, so if no reply was delivered the
            // inputs would stay disabled; they are re-enabled here before the cancel.
            if (!strReq.hasHadResponseDelivered()) {
                setInputEnabled(true);
            }
            strReq.cancel();
        }
        // pDialog is closed in every case; hideDialog does nothing if it is not showing.
        hideDialog();

        super.onStop();
    }

    protected void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    protected void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final TextView headerText;
        public final TextView subText;
        public final EditText[] inputs;
        public final Button validateButton;

        public ViewHolder(View view) {
            toolbarTitle = view.findViewById(R.id.toolbar_title);
            headerText = view.findViewById(R.id.verify_header);
            subText = view.findViewById(R.id.verify_subtext);
            // The boxes in code order. The loops, isComplete and getPin all go by the array's
            // length, so a box added here and in the layout lengthens the code.
            inputs = new EditText[]{
                    view.findViewById(R.id.verify_input_1),
                    view.findViewById(R.id.verify_input_2),
                    view.findViewById(R.id.verify_input_3),
                    view.findViewById(R.id.verify_input_4),
                    view.findViewById(R.id.verify_input_5),
                    view.findViewById(R.id.verify_input_6)
            };
            validateButton = view.findViewById(R.id.validate_button);
        }
    }
}
