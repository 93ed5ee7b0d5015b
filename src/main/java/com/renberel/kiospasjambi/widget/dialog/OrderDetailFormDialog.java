package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.form.FormViewShowFragment;
import com.renberel.kiospasjambi.model.Form;
import com.renberel.kiospasjambi.model.FormReport;

/**
 * Shows a bottom sheet that hosts a form viewer child fragment for an order's form and report.
 * init must supply the layout, form and report before showing, because onCreateView reads all
 * three.
 */
public class OrderDetailFormDialog extends BottomSheetDialogFragment {

    private int layout;
    private Form form;
    private FormReport report;

    private static final String TAG = "OrderDetailFormDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout resource comes from init, and it must contain container_form_dialog for the
        // child transaction to find its host view.
        View view = inflater.inflate(layout, container, false);

        _init();

        return view;
    }

    private void _init() {
        // Added through the child fragment manager, so the form viewer lives and is removed
        // together with this sheet.
        FormViewShowFragment formViewShowFragment = FormViewShowFragment.newInstanceOrder(form, report);

        getChildFragmentManager().beginTransaction()
                .add(R.id.container_form_dialog, formViewShowFragment)
                .commit();
    }

    public void init(int layout, Form form, FormReport report) {
        this.layout = layout;
        this.form = form;
        this.report = report;
    }
}
