/*
 * Shows one text value in a bottom sheet whose layout id the caller chooses. Call init before
 * showing. The layout and text are saved in onSaveInstanceState and read back in onCreateView, so
 * a recreated dialog shows the same content. The layout must contain a description_message
 * TextView.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;

public class DescriptionDialog extends BottomSheetDialogFragment {

    private static final String TAG = DescriptionDialog.class.getSimpleName();

    private int layout;
    private ViewHolder viewHolder;
    private String value;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // If a key is missing, the value already in the field is kept instead of falling back
            // to 0 or null.
            layout = savedInstanceState.getInt("layout", layout);
            value = savedInstanceState.getString("value", value);
        }
        final View view = inflater.inflate(layout, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        _init();

        return view;
    }

    private void _init() {
        viewHolder.descriptionMessage.setText(value);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("layout", layout);
        outState.putString("value", value);
    }

    public void init(int layout, String value) {
        this.layout = layout;
        this.value = value;
    }

    public static class ViewHolder {

        public final TextView descriptionMessage;

        public ViewHolder(View v) {
            descriptionMessage = v.findViewById(R.id.description_message);
        }

    }

}
