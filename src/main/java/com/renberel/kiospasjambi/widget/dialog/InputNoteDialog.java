/*
 * Lets the user edit a free-text note for a courier order. The text is loaded from the attached
 * ItemViewCourrierFragment when the view is built and written back to it when OK is pressed.
 * setFragment should run before the dialog is shown. Without a fragment the field starts empty and
 * the entered text is dropped on OK.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.item.ItemViewCourrierFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

import java.util.Locale;

public class InputNoteDialog extends DialogFragment {
	
	private static final String TAG = InputNoteDialog.class.getSimpleName();
	
	private PrefManager prefManager;

    public ItemViewCourrierFragment fragment;
    
	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        prefManager = new PrefManager(getContext());

        View v = inflater.inflate(R.layout.dialog_input_note, container);

        // On API 35 and later, this listener restores the padding captured here each time insets
        // arrive, so the layout keeps its declared padding. The insets are returned unconsumed.
        if (Build.VERSION.SDK_INT >= 35) {
            final int paddingLeft = v.getPaddingLeft();
            final int paddingRight = v.getPaddingRight();
            final int paddingTop = v.getPaddingTop();
            final int paddingBottom = v.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(v, (View v_, WindowInsetsCompat windowInsets) -> {
                v_.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                return windowInsets;
            });
        }

		// Window features must be requested before the dialog's content is set, which is why this
		// runs here in onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		Button ok_button = v.findViewById(R.id.dialog_ok);
	    final EditText content_text = v.findViewById(R.id.dialog_content);

        if (fragment != null) {
            content_text.setText(fragment.getNoteText());
        }
        // The hint is a format string filled with the driver wording stored in preferences.
        content_text.setHint(String.format(Locale.getDefault(), getString(R.string.dialog_input_note_content_hint), prefManager.getTextDriver()));

        CustomColor.changeBackgroundColor(getContext(), ok_button);
	    
	    ok_button.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
                if (fragment != null) {
                    fragment.setNoteText(content_text.getText().toString());
                }
			    InputNoteDialog.this.dismiss();
		    }
	    });
		
		return v;
		
	}

    public void setFragment(ItemViewCourrierFragment fragment) {
        this.fragment = fragment;
    }
	
}
