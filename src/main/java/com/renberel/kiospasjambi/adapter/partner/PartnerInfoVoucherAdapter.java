/*
 * Shows one row per voucher, with a title built from its code and a body taken from one of four
 * string templates. style picks cashback (1) or discount (any other value), and type picks percent
 * (1) or fixed price (any other value). Tapping a row opens VoucherDetailDialog with the voucher's
 * fields. The context must be an AppCompatActivity, because its fragment manager hosts that
 * dialog.
 */
package com.renberel.kiospasjambi.adapter.partner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Partner;
import com.renberel.kiospasjambi.widget.dialog.VoucherDetailDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PartnerInfoVoucherAdapter extends RecyclerView.Adapter<PartnerInfoVoucherAdapter.ViewHolder> {

    /**
     * Tag under which the detail dialog is added to the fragment manager.
     */
    private static final String TAG_DIALOG_VOUCHER_DETAIL = "dialog_voucher_detail";

    private final Context context;
    private final ArrayList<Partner> partners;

    public PartnerInfoVoucherAdapter(
            Context context,
            ArrayList<Partner> partners
    ) {
        this.context = context;
        this.partners = partners;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_partner_info_voucher, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Partner partner = partners.get(position);

        // The title template gets the voucher code, formatted with the device's default locale.
        holder.titleView.setText(String.format(
                Locale.getDefault(),
                context.getString(R.string.list_partner_info_voucher_title),
                partner.code
        ));

        // Example: style 1 and type 1 pick the percent cashback template. Style 2 and type 2 pick
        // the fixed-price discount template.
        if (partner.style == 1) {

            if (partner.type == 1) { // Persen Tetap
                // The percent value is passed raw, while min_price is grouped by locale, e.g.
                // 50000 becomes "50,000" in an English locale.
                holder.contentView.setText(String.format(
                        Locale.getDefault(),
                        context.getString(R.string.list_partner_info_voucher_content_percent_cashback),
                        partner.value,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(partner.min_price)
                ));
            } else { // Harga Tetap
                // For fixed prices, the value and the minimum price are both grouped by locale.
                holder.contentView.setText(String.format(
                        Locale.getDefault(),
                        context.getString(R.string.list_partner_info_voucher_content_price_cashback),
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(partner.value),
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(partner.min_price)
                ));
            }

        } else { // Diskon

            if (partner.type == 1) { // Persen Tetap
                holder.contentView.setText(String.format(
                        Locale.getDefault(),
                        context.getString(R.string.list_partner_info_voucher_content_percent_discount),
                        partner.value,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(partner.min_price)
                ));
            } else { // Harga Tetap
                holder.contentView.setText(String.format(
                        Locale.getDefault(),
                        context.getString(R.string.list_partner_info_voucher_content_price_discount),
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(partner.value),
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(partner.min_price)
                ));
            }

        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is made on each tap, and init receives the voucher fields before it
                // is shown.
                VoucherDetailDialog fragment = new VoucherDetailDialog();

                fragment.init(
                        partner.code,
                        partner.type,
                        partner.style,
                        partner.value,
                        partner.min_price,
                        partner.end_date,
                        partner.category
                );

                // Casting context to AppCompatActivity throws ClassCastException on tap if the
                // adapter was built with another kind of context.
                fragment.show(((AppCompatActivity)context).getSupportFragmentManager(), TAG_DIALOG_VOUCHER_DETAIL);
                // Asks for no title bar and applies the bottom-sheet dialog theme.
                fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                fragment.setCancelable(Boolean.TRUE);
            }
        });

        // Tints the title background on every bind.
        CustomColor.changeBackgroundColor(context, holder.titleView);
    }

    @Override
    public int getItemCount() {
        return partners.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView contentView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            contentView = itemView.findViewById(R.id.content);
        }
    }
}
