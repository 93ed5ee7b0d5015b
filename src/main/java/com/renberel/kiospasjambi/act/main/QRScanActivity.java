/*
 * Stand-in for the camera QR scanner. The camera is a device that cannot be had here, so this
 * activity scans nothing: the "scanned" text is given in the starting Intent under
 * EXTRA_SCANNED_TEXT (a test sets it), and the activity hands it over at once as its result the
 * way the callers read it: RESULT_OK with the text under Constants.RESULT_QR_TEXT. Without that
 * extra it shows the empty scanner area until the user leaves with back (RESULT_CANCELED).
 */
package com.renberel.kiospasjambi.act.main;

import android.content.Intent;
import android.os.Bundle;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.helper.utility.Constants;

public class QRScanActivity extends CustomActivity {

    /**
     * Extra of the starting Intent that holds the text the stand-in reports as scanned.
     */
    public static final String EXTRA_SCANNED_TEXT = "com.renberel.kiospasjambi.scanned_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);

        String scannedText = getIntent().getStringExtra(EXTRA_SCANNED_TEXT);
        if (scannedText != null) {
            handleResult(scannedText);
        }
    }

    /**
     * Returns the scanned text to the caller and closes the scanner.
     */
    private void handleResult(String text) {
        Intent result = new Intent();
        result.putExtra(Constants.RESULT_QR_TEXT, text);
        setResult(RESULT_OK, result);
        finish();
    }
}
