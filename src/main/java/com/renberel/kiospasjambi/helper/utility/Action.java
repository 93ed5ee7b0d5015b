/*
 * Asks the user to confirm before opening a web address in another app: a yes/cancel dialog quotes
 * a shortened form of the address, and choosing yes starts a view intent for the full address.
 */
package com.renberel.kiospasjambi.helper.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.renberel.kiospasjambi.R;

import java.util.Locale;

public class Action {
    public static void openUrl(final Context context, final String url) {
        // Addresses longer than 30 characters are cut to their first 30 plus "...", so a
        // 45-character address shows as 33 characters, but the untrimmed address is still the one
        // opened.
        String titleExceeded = url.length() > 30 ? url.substring(0, 30) + "..." : url;
        String message = String.format(Locale.getDefault(), context.getString(R.string.open_url_confirmation_message), titleExceeded);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.open_url_confirmation_title))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null)
                .create();
        dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, dialog));
        dialog.show();
    }
}
