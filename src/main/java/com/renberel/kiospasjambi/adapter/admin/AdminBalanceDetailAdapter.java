/*
 * Binds each Account in the admin balance list to one row: profile details with verification
 * badges, a circular photo, the balance, and buttons for email, phone, chat and balance
 * adjustment. onCreateViewHolder inflates the row layout and ViewHolder looks up its child views
 * once. onBindViewHolder then fills those views from accounts and attaches click listeners that
 * capture that row's Account. On each amount click the shared PrefManager and StringRequest, and
 * this adapter, are handed to a new BalanceAdjustDialog, which needs the hosting Context to be an
 * AppCompatActivity.
 */
package com.renberel.kiospasjambi.adapter.admin;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoUsersBalanceFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.widget.dialog.BalanceAdjustDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AdminBalanceDetailAdapter extends RecyclerView.Adapter<AdminBalanceDetailAdapter.ViewHolder> {
    private static final String TAG = AdminBalanceDetailAdapter.class.getSimpleName();
    /**
     * Backing list read by position in onBindViewHolder and sized by getItemCount; the constructor
     * stores the caller's reference rather than a copy, so changes made through that list appear
     * once the adapter is notified.
     */
    private final ArrayList<Account> accounts;
    private final Context context;
    private final AdminInfoUsersBalanceFragment fragment;
    private StringRequest strReq;
    private final PrefManager prefManager;
    /**
     * Fragment tag under which BalanceAdjustDialog is added to the activity's support
     * FragmentManager.
     */
    private static final String TAG_BALANCE_ADJUST = "balance_adjust";

    public AdminBalanceDetailAdapter(Context context, ArrayList<Account> accounts, PrefManager prefManager, StringRequest strReq, AdminInfoUsersBalanceFragment fragment) {
        this.context = context;
        this.accounts = accounts;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.list_admin_balance_detail, parent, false);
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        // Every listener below closes over this final account, so a click acts on the Account this
        // row held at its last bind.
        final Account account = accounts.get(position);
        viewHolder.nameText.setText(account.name);
        viewHolder.usernameText.setText(account.username);
        viewHolder.emailText.setText(account.email);
        viewHolder.phoneText.setText(account.phone);
        viewHolder.emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // Uri.encode escapes the address before it is appended to the mailto scheme, and
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that
                // scheme.
                intent.setData(Uri.parse("mailto:" + Uri.encode(account.email)));
                try {
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.admin_balance_detail_email_chooser)));
                }
                catch (ActivityNotFoundException activityNotFoundException) {
                    Toast.makeText(context,"Belum ada aplikasi untuk kirim E-mail.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A null phone hides the call button with INVISIBLE, which keeps its space in the layout,
        // while a non-null phone is dialled through ACTION_DIAL with a tel URI.
        if (account.phone != null) {
            viewHolder.callButton.setVisibility(View.VISIBLE);
            viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + account.phone));
                    context.startActivity(intent);
                }
            });
        }
        else {
            viewHolder.callButton.setVisibility(View.INVISIBLE);
        }

        // VERIFIED
        if (account.verified_email == 1) {
            viewHolder.emailVerifiedView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.emailVerifiedView.setVisibility(View.GONE);
        }
        if (account.verified_phone == 1) {
            viewHolder.phoneVerifiedView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.phoneVerifiedView.setVisibility(View.GONE);
        }

        viewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The conversation opens with admin flag 1, and sender and recipient both carry
                // account.view_uid, told apart only by from type 1 and to type 0.
                Intent intentMessage = new Intent(context, MessageConversationActivity.class);
                // ADMIN
                intentMessage.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
                // PENGIRIM
                intentMessage.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 1);
                intentMessage.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, account.view_uid);

                // PENERIMA
                intentMessage.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, account.view_uid);
                intentMessage.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                context.startActivity(intentMessage);
            }
        });

        // AMOUNT
        String displayDefaultCurrencyDisbursement = String.format(Locale.getDefault(), "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance));
        // The text is the currency value, a space, then the balance grouped by the default
        // locale's NumberFormat; for example a balance of 1500000 under an English locale shows
        // its number part as 1,500,000.
        viewHolder.amountText.setText(displayDefaultCurrencyDisbursement);
        View.OnClickListener listenerAmountText = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every click and configured through setters before show,
                // receiving the app view uid string, this row's account, the shared request and
                // preferences, the context and this adapter.
                BalanceAdjustDialog balanceAdjustDialog = new BalanceAdjustDialog();
                balanceAdjustDialog.setAppViewUid(context.getString(R.string.app_view_uid));
                balanceAdjustDialog.setAccount(account);
                balanceAdjustDialog.setStrReq(strReq);
                balanceAdjustDialog.setPrefManager(prefManager);
                balanceAdjustDialog.setContext(context);
                balanceAdjustDialog.setAdapter(AdminBalanceDetailAdapter.this);

                // The cast requires the adapter's context to be an AppCompatActivity; any other
                // Context throws ClassCastException here.
                FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
                balanceAdjustDialog.show(fm, TAG_BALANCE_ADJUST);
            }
        };
        // The same listener is set on the icon and on the amount text, so tapping either one opens
        // the dialog.
        viewHolder.amountButton.setOnClickListener(listenerAmountText);
        viewHolder.amountText.setOnClickListener(listenerAmountText);


        // DETAIL REPORT
        viewHolder.headerReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle direction comes from the detail panel's current visibility, and the
                // arrow icon is switched to match: down after collapsing, up after expanding.
                if (viewHolder.detailReport.getVisibility() == View.VISIBLE) {
                    FunctionsGlobal.collapse(viewHolder.detailReport);
                    viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_down_circle);
                }
                else {
                    FunctionsGlobal.expand(viewHolder.detailReport);
                    viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_up_circle);
                }
            }
        });

        // profile photo
        String url_profile_picture = ConstantsUrl.URL_USER_PHOTO + account.photo;
        // The photo URL is URL_USER_PHOTO plus account.photo; it is loaded as a Bitmap with the
        // center-crop options, and setResource is overridden to wrap the bitmap in a circular
        // RoundedBitmapDrawable instead of setting the plain bitmap.
        Glide.with(context)
                .asBitmap()
                .load(url_profile_picture)
                .apply(FunctionsGlobal.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(viewHolder.photo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        viewHolder.photo.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // Widths are reset before any setEms because setEms fixes both min and max width, and a
        // recycled holder would otherwise keep the 9-em width of an earlier long email; an email
        // of 30 characters gets 9 ems, while one of 10 characters or a null email keeps the reset
        // widths.
        viewHolder.emailText.setMinWidth(0);
        viewHolder.emailText.setMaxWidth(Integer.MAX_VALUE);
        if (account.email != null) {
            if (account.email.length() >= 25) {
                viewHolder.emailText.setEms(9);
            }
        }
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Caches the row's child views, looked up once in the constructor, so binding makes no
     * repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView usernameText;
        public final TextView emailText;
        public final TextView phoneText;
        public final ImageButton callButton;
        public final ImageButton emailButton;
        public final ImageButton chatButton;
        public final ImageView photo;
        public final ImageView arrowView;
        public final LinearLayout detailReport;
        public final LinearLayout headerReport;
        public final TextView amountText;
        public final ImageButton amountButton;
        public final ImageView emailVerifiedView;
        public final ImageView phoneVerifiedView;
        public ViewHolder(View contactView) {
            super(contactView);
            nameText = contactView.findViewById(R.id.name);
            usernameText = contactView.findViewById(R.id.username);
            emailText = contactView.findViewById(R.id.email);
            phoneText = contactView.findViewById(R.id.phone);
            callButton = contactView.findViewById(R.id.call);
            emailButton = contactView.findViewById(R.id.send_email);
            chatButton = contactView.findViewById(R.id.chat);
            amountText = contactView.findViewById(R.id.amount);
            amountButton = contactView.findViewById(R.id.amount_icon);
            emailVerifiedView = contactView.findViewById(R.id.email_verified);
            headerReport = contactView.findViewById(R.id.header_report_balance);
            detailReport = contactView.findViewById(R.id.detail_report_balance);
            arrowView = contactView.findViewById(R.id.arrow_report_balance);
            photo = contactView.findViewById(R.id.image_profile_report_balance);
            phoneVerifiedView = contactView.findViewById(R.id.phone_verified);
        }
    }
}
