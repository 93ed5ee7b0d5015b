/*
 * Shows a row of tip choices from labelTip and keeps at most one of them selected, reporting the
 * chosen amount to OrderGiveReviewFragment through setAmountTip. Positions below 6 are preset
 * amounts taken from valueTip at the same index. Any position from 6 on opens GiveTipDialog to
 * enter a custom amount; the dialog is given this adapter, whose setAmount forwards to the
 * fragment. Tapping the selected entry again clears it and sends an empty amount. Each change
 * calls notifyDataSetChanged, so all rows are rebound and only selectedPosition is drawn bold in
 * the accent colour.
 */
package com.renberel.kiospasjambi.adapter.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.order.OrderGiveReviewFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.widget.dialog.GiveTipDialog;

import java.util.ArrayList;

public class GiveTipAdapter extends RecyclerView.Adapter<GiveTipAdapter.ViewHolder> {

    private static final String TAG_DIALOG_GIVE_TIP = "dialog_give_tip";
    private final Context context;
    private final OrderGiveReviewFragment fragment;
    private final ArrayList<String> labelTip;
    /**
     * Read by index alongside labelTip, so it needs an entry for every preset position below 6.
     */
    private final ArrayList<Integer> valueTip;
    /**
     * Holds the last amount sent by a preset tap or a deselect; an empty string means no tip.
     */
    private String amount;

    /**
     * -1 means nothing is selected; this is the only selection state, and each row reads it when
     * it binds.
     */
    int selectedPosition = - 1;

    public GiveTipAdapter(Context context, ArrayList<String> labelTip, ArrayList<Integer> valueTip, String amount, OrderGiveReviewFragment fragment){

        this.context = context;
        this.labelTip = labelTip;
        this.valueTip = valueTip;
        this.amount = amount;
        this.fragment = fragment;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.list_give_tip, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        holder.labelTip.setText(labelTip.get(position));

        //List Item Clicked
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Example: tapping position 2 with valueTip[2] = 5000 selects 2 and sends "5000".
                // Tapping 2 again resets the selection to -1 and sends "".
                if(position < 6){

                    if(selectedPosition == position){

                        selectedPosition = -1;
                        amount = "";

                    } else {

                        selectedPosition = position;
                        amount = String.valueOf(valueTip.get(position));

                    }

                    fragment.setAmountTip(amount);
                    notifyDataSetChanged();

                } else {

                    if(selectedPosition == position){

                        selectedPosition = -1;
                        amount = "";
                        fragment.setAmountTip(amount);
                        notifyDataSetChanged();

                    } else {

                        // The custom entry is selected before the dialog opens, so it is already
                        // highlighted while the amount is typed.
                        selectedPosition = position;
                        notifyDataSetChanged();

                        GiveTipDialog giveTipDialog = new GiveTipDialog();
                        // The dialog receives this adapter for reporting back, the fragment's
                        // current amount and the labels.
                        giveTipDialog.init(GiveTipAdapter.this, fragment.getAmountTip(), labelTip);
                        // The context must be an AppCompatActivity; any other context fails at
                        // this cast.
                        giveTipDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_DIALOG_GIVE_TIP);
                        giveTipDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);

                    }

                }

            }
        });

        //Background Selection
        CustomColor.changeBackgroundColorCustomOutlineCircle(context, holder.labelTip, 3);

        // Both branches set colour and typeface so a recycled row never keeps a previous
        // highlight.
        if(selectedPosition == position){
            CustomColor.changeTextColor(context, holder.labelTip);
            holder.labelTip.setTypeface(null, Typeface.BOLD);
        } else {
            holder.labelTip.setTextColor(ContextCompat.getColor(context, R.color.account_setting_tab_menu_text_inactive));
            holder.labelTip.setTypeface(null, Typeface.NORMAL);
        }

    }

    /**
     * Only the fragment is updated; the amount field and selectedPosition are left as they are.
     */
    public void setAmount(String amount){

        this.fragment.setAmountTip(amount);

    }

    @Override
    public int getItemCount() {
        return labelTip.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView labelTip;

        public ViewHolder(View view){
            super(view);
            labelTip = view.findViewById(R.id.label_tip);
        }

    }

}
