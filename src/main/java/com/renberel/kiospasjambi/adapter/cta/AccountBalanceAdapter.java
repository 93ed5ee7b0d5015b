package com.renberel.kiospasjambi.adapter.cta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Balance;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows a list of Balance entries, each row giving a date, a note and a signed amount coloured by
 * its sign. Rows are read from the list passed in and counted by its size, not from ArrayAdapter's
 * own storage.
 */
public class AccountBalanceAdapter extends ArrayAdapter<Balance> {
    private static final String TAG = "AccountBalanceAdapter";

    private final Context context;
    private final int resource;
    private final ArrayList<Balance> balances;

    public static class ViewHolder {
        public final TextView creationDateText;
        public final TextView noteText;
        public final TextView amountText;

        public ViewHolder(View row) {
            creationDateText = row.findViewById(R.id.creation_date);
            noteText = row.findViewById(R.id.note);
            amountText = row.findViewById(R.id.amount);
        }
    }

    public AccountBalanceAdapter(@NonNull Context context, int resource, ArrayList<Balance> balances) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.balances = balances;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Balance balance = balances.get(position);

        View row = convertView;
        LayoutInflater layoutInflater;
        // A null convertView is inflated with the stored context, and a recycled one is refilled
        // as it is.
        if (row == null) {
            layoutInflater = LayoutInflater.from(context);
            row = layoutInflater.inflate(resource, parent, false);
        }
        ViewHolder viewHolder = new ViewHolder(row);
        row.setTag(viewHolder);

        // creation_date is converted by FunctionsTimezone into its display format before being
        // shown.
        viewHolder.creationDateText.setText(FunctionsTimezone.getDateInTimezoneStringNewFormat(balance.creation_date));
        viewHolder.noteText.setText(balance.note);
        // The amount is rendered as the currency string, a space, then the number grouped for the
        // default locale. For example, an amount of 1500000 reads as the currency followed by
        // "1,500,000" in an English locale.
        viewHolder.amountText.setText(String.format(Locale.getDefault(),"%s %s",balance.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(balance.amount)));
        // Negative amounts take the account_balance_credit colour, while zero and positive amounts
        // take account_balance_debit. Both branches set a colour, so a recycled row never keeps
        // the previous row's colour.
        if (balance.amount < 0){
            viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.account_balance_credit));
        }else {
            viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.account_balance_debit));
        }

        return row;
    }

    @Override
    public int getCount() {
        return this.balances.size();
    }
}
