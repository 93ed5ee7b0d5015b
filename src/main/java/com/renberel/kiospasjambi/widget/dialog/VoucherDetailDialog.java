/*
 * Shows one voucher's details in a bottom sheet and lets the user copy its code. The caller sets
 * the voucher's fields through init. When onCreateView later inflates the layout, _init turns
 * those fields into text, so init must run before the sheet is shown. Integer codes choose the
 * label and category strings, and amounts are formatted with the device's default locale.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;

import java.text.NumberFormat;
import java.util.Locale;

public class VoucherDetailDialog extends BottomSheetDialogFragment {
    private static final String TAG = VoucherDetailDialog.class.getSimpleName();

    /**
     * Filled by init and read only when the view is built; type, style and category are integer
     * codes that _init interprets.
     */
    private int type;
    private String code;
    private int value;
    private int min_price;
    private String end_date;
    private int style;
    private int category;
    /**
     * Derived in _init from category rather than passed in.
     */
    private String categoryString;

    private ViewHolder viewHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_voucher_detail, container, false);
        // The holder is kept both in the field and as the root view's tag.
        view.setTag(viewHolder = new ViewHolder(view));

        _init();

        return view;
    }

    private void _init() {
        viewHolder.codeView.setText(String.format(
                Locale.getDefault(),
                getContext().getString(R.string.list_partner_info_voucher_title),
                code));

        String labelText;
        // style 1 selects the cashback label; every other value falls back to the discount label.
        if (style == 1) {
            labelText = getContext().getString(R.string.partner_info_discount_label_cashback);
        } else {
            labelText = getContext().getString(R.string.partner_info_discount_label_discount);
        }

        // Codes 0 to 5 map to category names. Any other code leaves categoryString as it already
        // was, which is null on first display and then prints as the text null through %s.
        if (category == 0) {
            categoryString = getContext().getString(R.string.category_discount_product);
        } else if (category == 1) {
            categoryString = getContext().getString(R.string.category_discount_freight_charge);
        } else if (category == 2) {
            categoryString = getContext().getString(R.string.category_discount_product_freight);
        } else if (category == 3) {
            categoryString = getContext().getString(R.string.category_discount_service);
        } else if (category == 4) {
            categoryString = getContext().getString(R.string.category_discount_courrier);
        } else if (category == 5) {
            categoryString = getContext().getString(R.string.category_discount_digital);
        }

        // type 1 shows value as a percentage and any other type as a rupiah amount. For example,
        // value 15 with type 1 gives "[category] label 15%", while 25000 with type 0 gives Rp
        // followed by 25000 grouped for the default locale, such as 25,000 in English. %1s only
        // sets a minimum width of one, so the number is not padded.
        if (type == 1) {
            viewHolder.contentView.setText(String.format(Locale.getDefault(), "[%s] %s %1s%%", categoryString, labelText,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(value)));
        } else {
            viewHolder.contentView.setText(String.format(Locale.getDefault(), "[%s] %s Rp%s", categoryString, labelText,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(value)));
        }

        // Each string resource is a pattern whose single placeholder receives the grouped minimum
        // price or the end date text as given.
        viewHolder.minPriceView.setText(String.format(
                Locale.getDefault(),
                getContext().getString(R.string.voucher_detail_dialog_min_price),
                NumberFormat.getNumberInstance(Locale.getDefault()).format(min_price)));

        viewHolder.endDateView.setText(String.format(
                Locale.getDefault(),
                getContext().getString(R.string.voucher_detail_dialog_end_date),
                end_date));

        // Copying puts the raw code, not the formatted title, on the clipboard as plain text, then
        // confirms with a short toast.
        viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", code);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getContext(), getString(R.string.voucher_detail_dialog_copy), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void init(String code, int type, int style, int value, int min_price, String end_date, int category) {
        this.code = code;
        this.type = type;
        this.style = style;
        this.value = value;
        this.min_price = min_price;
        this.end_date = end_date;
        this.category = category;
    }

    /**
     * Looks up the five views once so _init can fill them without repeated searches.
     */
    public static class ViewHolder {
        public final TextView codeView;
        public final ImageButton copyButton;

        public final TextView contentView;

        public final TextView minPriceView;
        public final TextView endDateView;

        public ViewHolder(View view) {
            codeView = view.findViewById(R.id.code);
            copyButton = view.findViewById(R.id.copy);

            contentView = view.findViewById(R.id.content);

            minPriceView = view.findViewById(R.id.min_price);
            endDateView = view.findViewById(R.id.end_date);
        }
    }
}
