/*
 * Shows a partner's discount vouchers as rows. Each row gives the voucher code, a one-line
 * summary, the minimum price and the end date, plus a button that copies the code to the
 * clipboard. The summary is built from three integer codes on each Partner: style picks a cashback
 * or discount label, category picks one of six scopes, and type picks a percentage or a fixed
 * amount. Numbers are formatted with the device locale, and amounts carry the currency of the Item
 * passed in.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Partner;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ItemDiscountsAdapter extends RecyclerView.Adapter<ItemDiscountsAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Partner> discounts;
    private final Item item;

    public ItemDiscountsAdapter(Context context, ArrayList<Partner> discounts, Item item) {
        this.context = context;
        this.discounts = discounts;
        this.item = item;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context given to the constructor rather than the parent's, using the
        // voucher detail row layout.
        View view = LayoutInflater.from(context).inflate(R.layout.list_voucher_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Partner voucher = discounts.get(position);

        // Declared final so that the copy button's anonymous listener can capture it.
        final String code = voucher.code;
        int type = voucher.type;
        int style = voucher.style;
        int value = voucher.value;
        int min_price = voucher.min_price;
        String end_date = voucher.end_date;
        int category = voucher.category;

        holder.codeView.setText(String.format(Locale.getDefault(), context.getString(R.string.list_partner_info_voucher_title), code));

        final String styleString, categoryString;
        // Only style 1 means cashback; any other value, including 0 or an unexpected code, falls
        // back to the discount label.
        if (style == 1) {
            styleString = context.getString(R.string.partner_info_discount_label_cashback);
        } else {
            styleString = context.getString(R.string.partner_info_discount_label_discount);
        }

        // Categories 0 to 5 map to product, freight charge, product plus freight, service, courier
        // and digital labels. Any other value gives an empty string, so the summary then starts
        // with empty brackets.
        if (category == 0) {
            // Discount for Product
            categoryString = context.getString(R.string.category_discount_product);
        } else if (category == 1) {
            // Discount for Freight Charge
            categoryString = context.getString(R.string.category_discount_freight_charge);
        } else if (category == 2) {
            // Discount for Product + Freight Charge
            categoryString = context.getString(R.string.category_discount_product_freight);
        } else if (category == 3) {
            // Voucher for Service
            categoryString = context.getString(R.string.category_discount_service);
        } else if (category == 4) {
            // Voucher for Courrier
            categoryString = context.getString(R.string.category_discount_courrier);
        } else if (category == 5) {
            // Voucher for Digital Product
            categoryString = context.getString(R.string.category_discount_digital);
        } else {
            // Unknown category
            categoryString = "";
        }

        // Type 1 shows the value as a percentage, e.g. value 10 gives "[category] style 10%". Any
        // other type shows a fixed amount after the item's currency, e.g. value 5000 gives
        // "[category] style IDR 5,000" in an English locale.
        if (type == 1) {
            // Percentage
            holder.contentView.setText(String.format(Locale.getDefault(), "[%s] %s %1s%%", categoryString, styleString, NumberFormat.getNumberInstance(Locale.getDefault()).format(value)));
        } else {
            // Fixed
            holder.contentView.setText(String.format(Locale.getDefault(), "[%s] %s %s %s", categoryString, styleString, item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(value)));
        }

        // The localized templates take the currency and then the grouped min_price; the end date
        // is inserted as the raw string, without parsing.
        holder.minPriceView.setText(String.format(Locale.getDefault(), context.getString(R.string.voucher_detail_dialog_min_price), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(min_price)));
        holder.endDateView.setText(String.format(Locale.getDefault(), context.getString(R.string.voucher_detail_dialog_end_date), end_date));

        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the captured code as plain text under a fixed clip label, then a short
                // toast confirms the copy.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", code);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, context.getString(R.string.voucher_detail_dialog_copy), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    /**
     * Holds the four text views and the copy button of one voucher row, looked up once when the
     * row is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView codeView, contentView, minPriceView, endDateView;
        public final ImageButton copyButton;

        public ViewHolder(View view) {
            super(view);
            codeView = view.findViewById(R.id.code);
            copyButton = view.findViewById(R.id.copy);
            contentView = view.findViewById(R.id.content);
            minPriceView = view.findViewById(R.id.min_price);
            endDateView = view.findViewById(R.id.end_date);
        }
    }
}
