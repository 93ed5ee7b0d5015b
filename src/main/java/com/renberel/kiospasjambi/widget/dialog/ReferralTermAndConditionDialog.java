/*
 * Bottom sheet that shows a title and a message, each given as HTML and rendered as styled text.
 * init must supply both before the view is created, because _init passes them straight to
 * Html.fromHtml.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;

public class ReferralTermAndConditionDialog extends BottomSheetDialogFragment {

    private static final String TAG = "ReferralTermAndConditionDialog";

    private ViewHolder viewHolder;

    private String title;
    private String message;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View itemView = inflater.inflate(R.layout.dialog_referral_term_and_condition, container, false);
        viewHolder = new ViewHolder(itemView);
        itemView.setTag(viewHolder);

        _init();
        return itemView;
    }

    private void _init() {
        // Tags such as <b> or <br> become text styling and line breaks.
        viewHolder.termAndConditionTitle.setText(Html.fromHtml(title));
        viewHolder.termAndConditionMessage.setText(Html.fromHtml(message));
    }

    /**
     * Only stores the HTML strings, which _init reads later; no rendering happens here.
     */
    public void init(String title, String message) {
        this.title = title;
        this.message = message;
    }


    public static class ViewHolder {
        public final TextView termAndConditionTitle;
        public final TextView termAndConditionMessage;

        public ViewHolder(View view) {
            termAndConditionTitle = view.findViewById(R.id.term_and_condition_title);
            termAndConditionMessage = view.findViewById(R.id.term_and_condition_message);
        }
    }
}
