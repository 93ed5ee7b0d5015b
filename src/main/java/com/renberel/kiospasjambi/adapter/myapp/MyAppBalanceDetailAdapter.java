/*
 * Shows a list of Balance entries, one row each, with the entry's creation date, note, amount with
 * its currency and username. getView binds the entry at the given position from the list passed to
 * the constructor, and getCount reports that same list's size, so the row count and the row data
 * come from one source. The amount's text colour depends on its sign.
 */
package com.renberel.kiospasjambi.adapter.myapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.Balance;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyAppBalanceDetailAdapter extends ArrayAdapter<Balance> {
    private static final String TAG = MyAppBalanceDetailAdapter.class.getSimpleName();
    private Context context;
    private int resource;
    /**
     * Rows are read from this list, not from ArrayAdapter's internal storage, which the
     * constructor leaves empty.
     */
    private ArrayList<Balance> balances;

    /**
     * Caches the four text views of one row; the layout given as resource must contain all four
     * ids.
     */
    public static class ViewHolder {
        public final TextView creationDateText;
        public final TextView noteText;
        public final TextView amountText;
        public final TextView usernameText;

        public ViewHolder(View v) {
            creationDateText = v.findViewById(R.id.creation_date);
            noteText = v.findViewById(R.id.note);
            amountText = v.findViewById(R.id.amount);
            usernameText = v.findViewById(R.id.username);
        }
    }

    public MyAppBalanceDetailAdapter(Context context, int resource, ArrayList<Balance> balances) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.balances = balances;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Balance item = balances.get(position);

        if(convertView == null) {
            // A recycled row is reused as it is, and only a null convertView is inflated fresh,
            // with attachToRoot false because the list attaches the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // Generate holder
        MyAppBalanceDetailAdapter.ViewHolder holder = new MyAppBalanceDetailAdapter.ViewHolder(convertView);
        // A new holder is built and tagged on every call, reused rows included, so findViewById
        // runs each time.
        convertView.setTag(holder);

        holder.creationDateText.setText(item.creation_date);
        holder.noteText.setText(item.note);
        // Currency first, then the amount grouped for the default locale, e.g. currency "IDR" and
        // amount 15000 under a US English locale give "IDR 15,000".
        holder.amountText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.amount)));
        // Strictly negative amounts take the credit colour, while zero and positive take the debit
        // colour; both branches set a colour so a recycled row never keeps the previous row's
        // colour.
        if(item.amount < 0) {
            holder.amountText.setTextColor(ContextCompat.getColor(getContext(), R.color.account_balance_credit));
        } else {
            holder.amountText.setTextColor(ContextCompat.getColor(getContext(), R.color.account_balance_debit));
        }
        holder.usernameText.setText(item.username);

        return convertView;
    }

    /**
     * Overridden because the superclass was built without the list and would otherwise report zero
     * rows.
     */
    @Override
    public int getCount() {
        return balances.size();
    }
}
