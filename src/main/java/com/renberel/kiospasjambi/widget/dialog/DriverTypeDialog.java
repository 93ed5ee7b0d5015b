/*
 * Shows the driver types held by a register fragment in a titled list dialog, and on any dismissal
 * asks that fragment to apply the types again. The adapter works on the fragment's own list, and
 * onDismiss then calls setTypes, so a fragment must be supplied through the constructor before
 * showing.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.cta.AccountDriverTypeAdapter;
import com.renberel.kiospasjambi.fragment.driver.DriverRegisterFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.widget.customfont.CustomFontTextView;

import java.util.Locale;

public class DriverTypeDialog extends DialogFragment {
    private static final String TAG = DriverTypeDialog.class.getSimpleName();
    private PrefManager prefManager;
    /**
     * Source of the type list and receiver of setTypes when the dialog closes.
     */
    public DriverRegisterFragment fragment;

    /**
     * The framework recreates fragments through this no-argument constructor, which leaves
     * fragment null; onCreate then dismisses.
     */
    public DriverTypeDialog() {
    }

    public DriverTypeDialog(DriverRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the register fragment that the constructor gave is gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used only to fill the title with the driver label.
        prefManager = new PrefManager(getContext());

        View view = inflater.inflate(R.layout.dialog_driver_type, container);
        // Must run before the window's content is set, so it comes right after inflation and
        // before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button ok = view.findViewById(R.id.dialog_ok);
        RecyclerView rv = view.findViewById(R.id.dialog_list);
        // The adapter receives the fragment's list, so changes made in the list are visible to the
        // fragment.
        AccountDriverTypeAdapter adapter = new AccountDriverTypeAdapter(getContext(), fragment.getTypes());
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setNestedScrollingEnabled(false);

        CustomColor.changeBackgroundColor(getContext(), ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        CustomFontTextView title = view.findViewById(R.id.dialog_title);
        // The title resource is a format string filled with the app's driver wording from
        // preferences.
        title.setText(String.format(Locale.getDefault(), getString(R.string.dialog_driver_type_title), prefManager.getTextDriver()));

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for the OK button, back press and outside taps alike, so the fragment refreshes
        // however the dialog closes.
        fragment.setTypes();
        super.onDismiss(dialog);
    }
}
