/*
 * Binds each Account in the given list to a list_referral row that shows its name, username,
 * commission and a circular photo. The adapter keeps the caller's list and reads it by position on
 * every bind, so the row count and contents follow whatever that list holds. The commission is
 * parsed to a double and formatted as currency with fixed separators. The photo URL is the
 * user-photo base plus the account's photo value, and Glide loads it in the background and then
 * rounds it.
 */
package com.renberel.kiospasjambi.adapter.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.account.AccountReferralListFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class AccountReferralListAdapter extends RecyclerView.Adapter<AccountReferralListAdapter.ViewHolder> {

    private ArrayList<Account> accounts;
    private Context context;
    private AccountReferralListFragment fragment;

    /**
     * Only the references are stored, so the caller and the adapter share the same list.
     */
    public AccountReferralListAdapter(Context context, ArrayList<Account> accounts, AccountReferralListFragment fragment){
        this.context = context;
        this.accounts = accounts;
        this.fragment = fragment;
    }

    @Override
    public AccountReferralListAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType){
        // Inflated with parent but not attached (false), because RecyclerView attaches the row
        // itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_referral, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder (final AccountReferralListAdapter.ViewHolder viewHolder, int position){
        final Account itemReferral = accounts.get(position);

        // The label already ends in a space and the format adds another, so the row reads "Nama :
        // " followed by the name.
        viewHolder.nameReferral.setText(String.format(Locale.getDefault(), "%s %s", "Nama : ", itemReferral.name));
        viewHolder.usernameReferral.setText(String.format(Locale.getDefault(), "%s %s", "Username : ", itemReferral.username));

        // Whatever type the commission field has, it is turned into text and then parsed, so text
        // that is not a number makes parseDouble throw and binding of this row stops there.
        Double _referral_commisiontemp = Double.parseDouble(String.valueOf(itemReferral.referral_commision_custom_app));

        // A new formatter is built on every bind. Its pattern, including the number of decimals,
        // comes from the device's default locale.
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // The label is stored as the currency symbol, so it is printed wherever the locale's
        // pattern places the symbol. For a pattern with the symbol first and two decimals, 15000.5
        // becomes "Komisi: Rp. 15.000,50".
        symbols.setCurrencySymbol("Komisi: Rp. ");
        // Comma for decimals and dot for grouping are forced, whatever separators the device
        // locale would use.
        symbols.setMonetaryDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
        viewHolder.commisionReferral.setText(String.valueOf(decimalFormat.format(_referral_commisiontemp)));

        // The photo value is appended straight to the base URL, so it must already be a path or
        // file name that fits after that prefix.
        String url = ConstantsUrl.URL_USER_PHOTO + itemReferral.photo;

        // The request finishes after onBindViewHolder returns. The anonymous target then decides
        // how the bitmap is shown instead of setting it directly.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(FunctionsGlobal.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(viewHolder.photoReferral) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The drawable needs Resources from the context, so without a context
                        // nothing is set and the view keeps its current image.
                        if (context != null) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            // setCircular clips the bitmap to a circle, which is why the load uses
                            // a center crop first.
                            circularBitmapDrawable.setCircular(true);
                            viewHolder.photoReferral.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });

    }

    @Override
    public int getItemCount (){
        return accounts.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameReferral;
        public final TextView usernameReferral;
        public final TextView commisionReferral;
        public ImageView photoReferral;

        public ViewHolder(View view) {
            super(view);
            nameReferral = view.findViewById(R.id.name_referral);
            usernameReferral = view.findViewById(R.id.username_referral);
            commisionReferral = view.findViewById(R.id.commision_referral);
            photoReferral = view.findViewById(R.id.photo_referral);
        }
    }
}
