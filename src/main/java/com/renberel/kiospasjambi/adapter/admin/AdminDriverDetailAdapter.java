/*
 * Shows each driver Account as an expandable admin card in a RecyclerView, with contact, form,
 * chat, detail, suspend and status actions. onBindViewHolder fills a recycled row and wires its
 * click listeners. Status taps go through changeStatus, which asks for confirmation, and then
 * changeStatusOnline, which posts the new status. On success the Account in the shared list is
 * changed in place and every row is rebound. The adapter casts its Context to Activity and, for
 * the suspend dialog, to AppCompatActivity, so it must be built with such an activity. Screens it
 * opens report back to the fragment.
 */
package com.renberel.kiospasjambi.adapter.admin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.driver.DriverDetailActivity;
import com.renberel.kiospasjambi.act.form.FormViewShowActivity;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoUsersDriverFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.CourrierIcon;
import com.renberel.kiospasjambi.widget.dialog.DriverSuspendDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminDriverDetailAdapter extends RecyclerView.Adapter<AdminDriverDetailAdapter.ViewHolder> {

    /**
     * Log tag for every Log.d and Log.e call in this adapter.
     */
    private static final String TAG = AdminDriverDetailAdapter.class.getSimpleName();

    private final Context context;
    /**
     * Held by reference, not copied. getItemCount reads its live size, and a successful status
     * change edits its elements in place.
     */
    private final ArrayList<Account> accounts;
    private final PrefManager prefManager;
    /**
     * Receives startActivityForResult for the form and detail screens, so results arrive in the
     * fragment rather than the activity. It is also handed to the suspend dialog.
     */
    private final AdminInfoUsersDriverFragment fragment;
    /**
     * May hold null entries. A null at index i stands for the vehicle type at index i of
     * R.array.vehicle_type when driver types are listed.
     */
    private final ArrayList<CourrierIcon> courierIcons;
    /**
     * Not final: each call to changeStatusOnline replaces it, and the suspend dialog receives
     * whatever request is held when it is opened.
     */
    private StringRequest strReq;

    // Tag
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * Form keys of the status-change POST body, sent with the driver's view_uid and the new
     * status.
     */
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_DRIVER = "driver";
    /**
     * Used both as the bracketed log prefix and as the tag the request is queued under.
     */
    private static final String TAG_CHANGE_STATUS = "change_status";

    /**
     * Looks up each row view once, so rebinding a recycled row needs no further findViewById
     * calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView usernameText;
        public final TextView emailText;
        public final TextView phoneText;
        public final TextView creationDateText;
        public final TextView licensePlateText;
        public final TextView modelText;
        public final ImageButton callButton;
        public final ImageButton emailButton;
        public final ImageButton chatButton;
        public final ImageButton statusButton;
        public final ImageButton cancelButton;
        public final TextView orderText;
        public final TextView driverDateAcceptText;
        public final ImageView emailVerifiedView;
        public final LinearLayout ratingLayout;
        public final RelativeLayout driverModelLayout;
        public final ImageView driverEditView;
        public final LinearLayout headerReport;
        public final LinearLayout detailReport;
        public final ImageView arrowView;
        public final ImageView photo;
        public final ImageView phoneVerifiedView;
        public final TextView driverTypesText;
        public final ImageView formDriver;
        public final ImageView driverSuspendButton;


        /**
         * Every id must exist in list_admin_driver_detail. findViewById returns null for a missing
         * id, and binding would then throw on first use.
         */
        public ViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.name);
            usernameText = v.findViewById(R.id.username);
            emailText = v.findViewById(R.id.email);
            phoneText = v.findViewById(R.id.phone);
            creationDateText = v.findViewById(R.id.creation_date);
            licensePlateText = v.findViewById(R.id.license_plate);
            modelText = v.findViewById(R.id.model);
            callButton = v.findViewById(R.id.call);
            emailButton = v.findViewById(R.id.send_email);
            chatButton = v.findViewById(R.id.chat);
            statusButton = v.findViewById(R.id.status);
            cancelButton = v.findViewById(R.id.cancel);
            orderText = v.findViewById(R.id.driver_order);
            driverDateAcceptText = v.findViewById(R.id.driver_date_accept);
            emailVerifiedView = v.findViewById(R.id.email_verified);
            ratingLayout = v.findViewById(R.id.rating_layout);
            driverModelLayout = v.findViewById(R.id.driver_model_layout);
            driverEditView = v.findViewById(R.id.driver_edit);
            headerReport = v.findViewById(R.id.header_report_driver);
            detailReport = v.findViewById(R.id.detail_report_driver);
            arrowView = v.findViewById(R.id.arrow_report_driver);
            photo = v.findViewById(R.id.image_profile_report_driver);
            phoneVerifiedView = v.findViewById(R.id.phone_verified);
            driverTypesText = v.findViewById(R.id.driver_types);
            formDriver = v.findViewById(R.id.form);
            driverSuspendButton = v.findViewById(R.id.driver_suspend);
        }
    }

    /**
     * Keeps the given list, prefs, request and icon list as references. Later changes made outside
     * the adapter show up in what it binds.
     */
    public AdminDriverDetailAdapter(Context context, ArrayList<Account> accounts, PrefManager prefManager, StringRequest strReq, AdminInfoUsersDriverFragment fragment, ArrayList<CourrierIcon> courierIcons) {
        this.context = context;
        this.accounts = accounts;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.fragment = fragment;
        this.courierIcons = courierIcons;
    }

    @Override
    public AdminDriverDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself. parent is still passed
        // so the layout params from the XML apply.
        View v = LayoutInflater.from(context).inflate(R.layout.list_admin_driver_detail, parent, false);
        return new AdminDriverDetailAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Captured as final so every listener below acts on this row's Account, even though the
        // holder is later reused.
        final Account account = accounts.get(position);

        holder.nameText.setText(account.name);

        // Rows are recycled, so each optional view is set to VISIBLE or GONE on every bind.
        // Otherwise it would keep the state of the account bound before.
        if (account.formSubmit != null) {
            holder.formDriver.setVisibility(View.VISIBLE);
        } else {
            holder.formDriver.setVisibility(View.GONE);
        }

        // Opens the submitted form using header_uid as the form id and _id as the admin id. The
        // listener is always attached, but the icon is GONE when formSubmit is null.
        holder.formDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FormViewShowActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, account.header_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ADMIN_ID, account._id);
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_ADMIN_DRIVER_FORM);
            }
        });

        holder.usernameText.setText(account.username);
        holder.emailText.setText(account.email);
        holder.phoneText.setText(account.phone);
        // The date strings are formatted into localized templates, and each line is hidden when
        // its date is null.
        if (account.driver_date != null) {
            holder.creationDateText.setVisibility(View.VISIBLE);
            holder.creationDateText.setText(String.format(Locale.getDefault(),
                    context.getString(R.string.admin_driver_driver_date), account.driver_date));
        } else {
            holder.creationDateText.setVisibility(View.GONE);
        }

        if (account.driver_date_accept != null) {
            holder.driverDateAcceptText.setVisibility(View.VISIBLE);
            holder.driverDateAcceptText.setText(String.format(Locale.getDefault(),
                    context.getString(R.string.admin_driver_driver_date_accept),
                    account.driver_date_accept));
        } else {
            holder.driverDateAcceptText.setVisibility(View.GONE);
        }

        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps, and Uri.encode
        // escapes characters that are special in a URI. When no app can handle it, a toast is
        // shown instead of crashing.
        holder.emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + Uri.encode(account.email)));
                try {
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.admin_driver_detail_email_chooser)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.no_application_email_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.licensePlateText.setText(account.driver_license_plate);
        holder.modelText.setText(account.driver_model);

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. With no phone the button is INVISIBLE, which keeps its space in the layout.
        if (account.phone != null) {
            holder.callButton.setVisibility(View.VISIBLE);
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + account.phone));
                    context.startActivity(intent);
                }
            });
        } else {
            holder.callButton.setVisibility(View.INVISIBLE);
        }

        // Every courier icon whose courrier_type equals driver_type loads its remote image into
        // the status button, and the flag records that a match was found. Later loads into the
        // same view replace earlier ones, so the last matching entry wins.
        boolean setImageFlag = false;
        for (CourrierIcon courrierIcon : courierIcons) {
            if (courrierIcon != null && courrierIcon.icon != null && courrierIcon.courrier_type == account.driver_type) {
                String courrier_icon = ConstantsUrl.URL_APP_DRIVER_ICON + courrierIcon.icon;
                Glide.with(context)
                        .load(courrier_icon)
                        .apply(FunctionsGlobal.defaultRequestOptions())
                        .into(holder.statusButton);
                setImageFlag = true;
            }
        }
        // Used only when no icon matched. For example, a DRIVER_TYPE_TRUCK account with no
        // matching entry gets ic_truck_register, and an unknown type gets ic_driver_register.
        if(!setImageFlag) {
            if(account.driver_type == Account.DRIVER_TYPE_CAR) {
                holder.statusButton.setImageResource(R.drawable.ic_car_register);
            } else if(account.driver_type == Account.DRIVER_TYPE_MINI_TRUCK) {
                holder.statusButton.setImageResource(R.drawable.ic_truck_mini_register);
            } else if(account.driver_type == Account.DRIVER_TYPE_TRUCK) {
                holder.statusButton.setImageResource(R.drawable.ic_truck_register);
            } else if(account.driver_type == Account.DRIVER_TYPE_MINI_BUS) {
                holder.statusButton.setImageResource(R.drawable.ic_bus_mini_register);
            } else if(account.driver_type == Account.DRIVER_TYPE_BUS) {
                holder.statusButton.setImageResource(R.drawable.ic_bus_register);
            } else if(account.driver_type == Account.DRIVER_TYPE_TRICYCLE) {
                holder.statusButton.setImageResource(R.drawable.ic_tricycle_register);
            } else if(account.driver_type == Account.DRIVER_TYPE_SERVICE) {
                holder.statusButton.setImageResource(R.drawable.ic_service_register);
            } else if(account.driver_type == Account.DRIVER_TYPE_OTHER) {
                holder.statusButton.setImageResource(R.drawable.ic_other_register);
            } else {
                holder.statusButton.setImageResource(R.drawable.ic_driver_register);
            }
        }


        // Reset before the branches because the else branch hides the button. The layout listener
        // is cleared so that only accepted drivers (status 2) open the detail page.
        holder.statusButton.setVisibility(View.VISIBLE);
        holder.driverModelLayout.setOnClickListener(null);
        // Status 1 offers two actions: cancel sends 0 and the status button sends 2. For example,
        // tapping the grey status button on a status-1 row calls changeStatus(account, 2).
        if (account.driver_status == 1) {
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatus(account, 0);
                }
            });

            holder.statusButton.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.colorSoftGrey));
            holder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatus(account, 2);
                }
            });
            holder.driverEditView.setVisibility(View.GONE);
        } else if (account.driver_status == 2) {
            holder.cancelButton.setVisibility(View.GONE);

            // Suspend icon
            holder.driverSuspendButton.setVisibility(View.VISIBLE);

            holder.statusButton.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.colorGrey));
            holder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatus(account, 1);
                }
            });

            holder.driverEditView.setVisibility(View.VISIBLE);
            // Opens the driver detail screen by view_uid with type "driver". The result goes to
            // the fragment under REQUEST_DRIVER_DETAIL.
            holder.driverModelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open driver detail page
                    Intent intent = new Intent(context, DriverDetailActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, account.view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_TYPE, "driver");
                    fragment.startActivityForResult(intent, ConstantRequests.REQUEST_DRIVER_DETAIL);
                }
            });

        } else {
            // Any other status, such as 0, hides the cancel button, the status button and the edit
            // marker.
            holder.cancelButton.setVisibility(View.GONE);
            holder.statusButton.setVisibility(View.GONE);
            holder.driverEditView.setVisibility(View.GONE);
        }

        // Only the exact value 1 counts as verified, and any other value hides the badge.
        if (account.verified_email == 1) {
            holder.emailVerifiedView.setVisibility(View.VISIBLE);
        } else {
            holder.emailVerifiedView.setVisibility(View.GONE);
        }

        if (account.verified_phone == 1) {
            holder.phoneVerifiedView.setVisibility(View.VISIBLE);
        } else {
            holder.phoneVerifiedView.setVisibility(View.GONE);
        }

        // Opens an admin conversation with admin flag 1, from-type 1 and to-type 0, using the
        // driver's view_uid as both the from and to view id.
        holder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessageConversationActivity.class);
                // Set Admin Messages tag
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 1);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, account.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, account.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                context.startActivity(intent);
            }
        });

        // Only driver_order 1 is shown as active. Every other value, including 0, gets the
        // inactive text and background.
        if (account.driver_order == 1) {
            holder.orderText.setText(context.getString(R.string.admin_driver_order_active));
            holder.orderText.setBackgroundResource(R.drawable.admin_driver_active);
        } else {
            holder.orderText.setText(context.getString(R.string.admin_driver_order_inactive));
            holder.orderText.setBackgroundResource(R.drawable.admin_driver_inactive);
        }

        // The rating is cast to int before drawing, so a fraction is truncated. For example, 4.7
        // is passed as 4. Ratings of 0 or below hide the layout.
        if(account.driver_rating > 0) {
            holder.ratingLayout.setVisibility(View.VISIBLE);
            FunctionsGlobal.setRating((Activity) context, holder.ratingLayout, (int) account.driver_rating);
        } else {
            holder.ratingLayout.setVisibility(View.GONE);
        }

        // The detail section's current visibility is the toggle state. A visible section collapses
        // with a down arrow, and a hidden one expands with an up arrow.
        holder.headerReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.detailReport.getVisibility() == View.VISIBLE) {
                    FunctionsGlobal.collapse(holder.detailReport);
                    holder.arrowView.setImageResource(R.drawable.ic_arrow_down_circle);
                } else {
                    FunctionsGlobal.expand(holder.detailReport);
                    holder.arrowView.setImageResource(R.drawable.ic_arrow_up_circle);
                }
            }
        });

        // The photo name is appended to the base URL. The custom target replaces the default
        // setResource so the loaded bitmap is shown as a circular drawable instead of a square
        // one.
        String urlImage = ConstantsUrl.URL_USER_PHOTO + account.photo;
        Glide.with(context)
                .asBitmap()
                .load(urlImage)
                .apply(FunctionsGlobal.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(holder.photo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.photo.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // Min and max width are reset first because setEms fixes both to 9 ems. A recycled row
        // that once held a long address would otherwise stay narrow. Only addresses of 25 or more
        // characters are limited.
        holder.emailText.setMinWidth(0);
        holder.emailText.setMaxWidth(Integer.MAX_VALUE);
        if (account.email != null && account.email.length() >= 25) {
            holder.emailText.setEms(9);
        }

        // List the names of the driver's vehicle types
        if (account.driverTypesStr != null && account.driverTypesStr.length > 0) {
            holder.driverTypesText.setVisibility(View.VISIBLE);
            StringBuilder container = new StringBuilder();
            int length = account.driverTypesStr.length;
            String[] typeStr = context.getResources().getStringArray(R.array.vehicle_type);
            int size = courierIcons.size();
            for (int i = 0; i < size; i++) {
                for (int k = 0; k < length; k++) {
                    // A non-null entry matches on courrier_type. A null entry at index i matches
                    // when the type equals i, and then uses typeStr[i] if that index is in range.
                    // For example, with types {"2","5"}, a null at index 2 and an entry of type 5
                    // named Truck, the result is ", <typeStr[2]>, Truck".
                    if(courierIcons.get(i) != null
                            && courierIcons.get(i).courrier_type == Integer.parseInt(account.driverTypesStr[k])) {
                        container.append(", ");
                        container.append(courierIcons.get(i).name);
                    } else if(courierIcons.get(i) == null
                            && i == Integer.parseInt(account.driverTypesStr[k])
                            && i < typeStr.length) {
                        container.append(", ");
                        container.append(typeStr[i]);
                    }
                }
            }
            // substring(2) removes the leading ", " of the first name. When nothing matched, the
            // line is hidden rather than showing an empty template.
            if (container.length() > 0) {
                holder.driverTypesText.setText(String.format(Locale.getDefault(),
                        context.getString(R.string.admin_driver_detail_driver_types),
                        container.substring(2)));
            } else {
                holder.driverTypesText.setVisibility(View.GONE);
            }
        } else {
            holder.driverTypesText.setVisibility(View.GONE);
        }

        // The dialog gets the driver's view_uid, the current suspend date and reason, the prefs,
        // the held request and the fragment. It is shown through the activity's support
        // FragmentManager, which needs an AppCompatActivity context.
        holder.driverSuspendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriverSuspendDialog suspendDialog = new DriverSuspendDialog();
                suspendDialog.init(R.layout.dialog_suspend_driver, account.view_uid, prefManager,
                        strReq, account.suspend_date, account.suspend_reason, fragment);
                suspendDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), ConstantsTag.TAG_DRIVER_SUSPEND);
                suspendDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
            }
        });

        // Any nonzero suspend_flag shows the active icon. Only 0 shows the inactive one.
        if (account.suspend_flag != 0) {
            holder.driverSuspendButton.setImageResource(R.drawable.ic_suspend_active);
        } else {
            holder.driverSuspendButton.setImageResource(R.drawable.ic_suspend_inactive);
        }
    }

    /**
     * Checks, in order, that the device is online and the user is logged in, and shows a toast if
     * either fails. It then builds a confirmation: status 2 uses the accept wording, 1 the
     * register wording and anything else the cancel wording. Nothing is sent until Yes is pressed.
     * If the activity is finishing, it returns silently, because a dialog cannot be shown on a
     * closing window.
     */
    private void changeStatus(final Account account, final int status) {
        if (FunctionsGlobal.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                if (!((Activity) context).isFinishing()) {
                    String title;
                    String message;
                    if (status == 2) {
                        title = context.getString(R.string.admin_driver_detail_change_status_accepted_confirmation_title);
                        message = String.format(Locale.getDefault(),
                                context.getString(R.string.admin_driver_detail_change_status_accepted_confirmation_message),
                                account.name);
                    } else if(status == 1){
                        title = context.getString(R.string.admin_driver_detail_change_status_register_confirmation_title);
                        message = String.format(Locale.getDefault(),
                                context.getString(R.string.admin_driver_detail_change_status_register_confirmation_message),
                                account.name);
                    } else {
                        title = context.getString(R.string.admin_driver_detail_change_status_cancel_confirmation_title);
                        message = String.format(Locale.getDefault(),
                                context.getString(R.string.admin_driver_detail_change_status_cancel_confirmation_message),
                                account.name);
                    }

                    // Only the positive button posts the change. The negative button has no
                    // listener, so it just dismisses the dialog.
                    final AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    changeStatusOnline(account, status);
                                }
                            }).setNegativeButton(context.getString(R.string.cancel), null)
                            .create();
                    // Set before show() so the listener runs when the dialog first appears.
                    dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, dialog));
                    dialog.show();
                }
            } else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the new status for the driver's view_uid. The reply must be JSON with a boolean
     * success. On success the local Account takes the new status and all rows are rebound, so a
     * status change from 1 to 2 brings up the suspend and edit controls without reloading the
     * list. On failure the server's error message is logged and shown.
     */
    private void changeStatusOnline(final Account account, final int status) {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ADMIN_DRIVER_CHANGE_STATUS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                    if (success) {
                        account.driver_status = status;
                        final String message;
                        if (status == 2) {
                            message = context.getString(R.string.admin_driver_detail_change_status_accepted_success);
                        } else if(status == 1){
                            message = context.getString(R.string.admin_driver_detail_change_status_register_success);
                        } else {
                            message = context.getString(R.string.admin_driver_detail_change_status_cancel_success);
                        }
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    } else {
                        final String error = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS, ConstantsTag.TAG_LOG_ERROR, error));
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network failures are only logged. The user gets no toast and the local status is
            // left unchanged.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // Headers are built when Volley sends the request, so they carry the bearer token and
            // language stored in prefs at that moment.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s",
                        prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            // Volley sends these as a form-encoded POST body. The status goes as its decimal
            // string, for example "2".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_VIEW_UID, account.view_uid);
                params.put(TAG_DRIVER_STATUS, String.valueOf(status));
                return params;
            }
        };
        // Queued with TAG_CHANGE_STATUS as its tag on the app-wide queue that AppController
        // returns.
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_STATUS);
    }

    /**
     * Reads the shared list each time, so its size always matches the list the fragment holds.
     */
    @Override
    public int getItemCount() {
        return accounts.size();
    }
}
