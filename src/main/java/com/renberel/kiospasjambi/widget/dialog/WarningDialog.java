package com.renberel.kiospasjambi.widget.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.R;

/**
 * Small pop-up that shows one warning message, for example the server's reason why a bill could
 * not be checked. The caller gives the message through init before showing it and dismisses the
 * dialog itself (ComponentPPOBBillFragment does so after three seconds); a touch outside also
 * closes it.
 */
public class WarningDialog extends DialogFragment {

    private static final String TAG = WarningDialog.class.getSimpleName();

    private ViewHolder viewHolder;
    private String message;

    public WarningDialog() {

    }

    @Override
    public void onResume() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_warning, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        viewHolder.warningText.setText(message);

        return view;
    }

    public void init(String message) {
        this.message = message;
    }

    public static class ViewHolder {
        public final TextView warningText;

        public ViewHolder(View view) {
            warningText = view.findViewById(R.id.warning_text);
        }
    }
}
