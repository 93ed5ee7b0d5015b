/*
 * Bottom-anchored dialog that displays one link string and copies it to the clipboard when the
 * copy button is tapped, confirming with a toast. init must set the link before the view is
 * created. The text view is filled once in onCreateView, while the copy handler reads the field at
 * click time.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.R;

public class LinkViewDialog extends DialogFragment {
	
	private static final String TAG = LinkViewDialog.class.getSimpleName();

	private String link_view;
	
	public LinkViewDialog() {
		
	}
	
	@Override
	public void onResume() {
		// Full width once the window exists, with height following the content. The null checks
		// cover use without a dialog.
		if (getDialog() != null && getDialog().getWindow() != null)
			getDialog().getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_link_view, container);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        TextView linkView = v.findViewById(R.id.link_view);
        ImageButton linkCopy = v.findViewById(R.id.link_copy);

        linkView.setText(this.link_view);

        linkCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The clipboard service comes from getActivity, so the click relies on the dialog
                // still being attached. "Copied Text" is only the clip's label; the copied content
                // is link_view.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", link_view);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getContext(), getString(R.string.dialog_link_view_success_copy), Toast.LENGTH_SHORT).show();

            }
        });

		return v;
	}

    /**
     * Call before showing the dialog so the text view and the copy action have a link to use.
     */
    public void init(String link_view) {
        this.link_view = link_view;
    }

}
