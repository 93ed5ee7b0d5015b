/*
 * Renders the admin list of partner accounts, one row per Account, with contact details,
 * verification badges, a photo and buttons whose set depends on each account's partner_status. A
 * status button goes through changeStatus, which checks connectivity, login and that the activity
 * is not finishing before asking for confirmation. changeStatusOnline then posts the new status
 * and, on success, writes it into the same Account object and re-binds every row so the buttons
 * switch. Context is cast to Activity and AppCompatActivity, so the adapter must be built with an
 * activity. The strReq field is shared with the suspend dialog and replaced by each status
 * request.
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
import com.renberel.kiospasjambi.act.form.FormViewShowActivity;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.act.partner.PartnerDetailActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoUsersPartnerFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.widget.dialog.PartnerSuspendDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminPartnerDetailAdapter extends RecyclerView.Adapter<AdminPartnerDetailAdapter.ViewHolder> {

	private static final String TAG = AdminPartnerDetailAdapter.class.getSimpleName();
	/**
	 * Volley queue tag and log tag for the status request, followed by the two POST parameter
	 * names it sends.
	 */
	private static final String TAG_CHANGE_STATUS_PARTNER = "change_status_partner";
	private static final String TAG_VIEW_UID = "view_uid";
	private static final String TAG_PARTNER_STATUS = "partner_status";

	private final ArrayList<Account> accounts;
	private final Context context;
	private final PrefManager prefManager;
	/**
	 * Not final: changeStatusOnline swaps in a new request each time, and the suspend dialog
	 * receives whatever request is held when its button is tapped.
	 */
	private StringRequest strReq;
	/**
	 * Screens are started through this fragment so that their results reach the fragment's
	 * onActivityResult rather than the activity's; it is also handed to the suspend dialog.
	 */
	private final AdminInfoUsersPartnerFragment fragment;

	public AdminPartnerDetailAdapter(Context context, ArrayList<Account> accounts, PrefManager prefManager,
									 StringRequest strReq, AdminInfoUsersPartnerFragment fragment) {
		this.context = context;
		this.accounts = accounts;
		this.prefManager = prefManager;
		this.strReq = strReq;
		this.fragment = fragment;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_admin_partner_detail, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final ViewHolder viewHolder = holder;
		// The listeners below keep this Account instance, so a later change to its partner_status
		// is seen by the next bind of the row.
		final Account account = accounts.get(position);

		// The form icon shows only when the account has a submitted form; its listener is set
		// either way but can be tapped only while visible.
		if(account.formSubmit != null){
			viewHolder.formPartner.setVisibility(View.VISIBLE);
		} else{
			viewHolder.formPartner.setVisibility(View.GONE);
		}

		viewHolder.formPartner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FormViewShowActivity.class);
				// The form screen gets header_uid as the form id and _id as the admin id.
				intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, account.header_uid);
				intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ADMIN_ID, account._id);
				fragment.startActivityForResult(intent, ConstantRequests.REQUEST_ADMIN_PARTNER_FORM);
			}
		});

		viewHolder.nameText.setText(account.name);
		viewHolder.usernameText.setText(account.username);
		viewHolder.emailText.setText(account.email);
		viewHolder.phoneText.setText(account.phone);

		// The else branches set null so that a recycled row does not keep the previous account's
		// date text.
		if(account.partner_date != null){
			viewHolder.creationDateText.setText( String.format(Locale.getDefault(), context.getString(R.string.admin_partner_partner_date),
					account.partner_date));
		} else{
			viewHolder.creationDateText.setText(null);
		}

		if(account.partner_date_accept != null){
			viewHolder.partnerDateAcceptText.setText( String.format(Locale.getDefault(), context.getString(R.string.admin_partner_partner_date_accept),
					account.partner_date_accept));
		} else{
			viewHolder.partnerDateAcceptText.setText(null);
		}

		viewHolder.emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_SENDTO);
				i.setData(Uri.parse("mailto:" + Uri.encode(account.email)));

				// With no app able to handle a mailto address, the chooser start throws
				// ActivityNotFoundException, which is caught and turned into a short toast instead
				// of a crash.
				try{
					context.startActivity(Intent.createChooser(i, context.getString(R.string.admin_partner_detail_email_chooser)));
				} catch(ActivityNotFoundException e){
					Toast.makeText(context, R.string.no_application_email_warning, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
		// when an account has no phone.
		if(account.phone != null){
			viewHolder.callButton.setVisibility(View.VISIBLE);
			viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + account.phone));
					context.startActivity(intent);
				}
			});
		} else{
			viewHolder.callButton.setVisibility(View.INVISIBLE);
		}

		// Status 1 shows cancel (to 0) and the register icon (to 2); status 2 shows suspend and
		// the accepted icon (to 1); any other value hides all three buttons. Example: tapping the
		// status icon on a status 2 row calls changeStatus(account, 1).
		if(account.partner_status == 1){
			viewHolder.cancelButton.setVisibility(View.VISIBLE);
			viewHolder.partnerSuspendButton.setVisibility(View.GONE);
			viewHolder.statusButton.setVisibility(View.VISIBLE);
			viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeStatus(account, 0); // Cancel
				}
			});
			viewHolder.statusButton.setImageResource(R.drawable.ic_partner_register);
			viewHolder.statusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeStatus(account, 2); // Accept
				}
			});
		} else if(account.partner_status == 2){
			viewHolder.cancelButton.setVisibility(View.GONE);
			viewHolder.partnerSuspendButton.setVisibility(View.VISIBLE);
			viewHolder.statusButton.setVisibility(View.VISIBLE);
			viewHolder.statusButton.setImageResource(R.drawable.ic_partner_accepted);
			viewHolder.statusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeStatus(account, 1); // Cancel accepted
				}
			});
		} else{
			viewHolder.cancelButton.setVisibility(View.GONE);
			viewHolder.partnerSuspendButton.setVisibility(View.GONE);
			viewHolder.statusButton.setVisibility(View.GONE);
		}

		// Badges appear only when the flag is exactly 1; any other value hides them.
		if(account.verified_email == 1){
			viewHolder.emailVerifiedView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.emailVerifiedView.setVisibility(View.GONE);
		}

		if(account.verified_phone == 1){
			viewHolder.phoneVerifiedView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.phoneVerifiedView.setVisibility(View.GONE);
		}

		viewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, MessageConversationActivity.class);
				// The admin flag is 1, the sender type 1 and the receiver type 0, and both sender
				// and receiver view ids are set to the partner's view_uid.
				intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
				intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 1);
				intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, account.view_uid);
				intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, account.view_uid);
				intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0); // Partner
				context.startActivity(intent);
			}
		});

		// The rating block is hidden on every row of this list.
		viewHolder.ratingLayout.setVisibility(View.GONE);

		viewHolder.headerReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Whether the detail panel is expanded is read from its current visibility, and
				// the arrow icon is switched to match each toggle.
				if(viewHolder.detailReport.getVisibility() == View.VISIBLE){
					// Collapse
					FunctionsGlobal.collapse(viewHolder.detailReport);
					viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_down_circle);
				} else{
					// Expand
					FunctionsGlobal.expand(viewHolder.detailReport);
					viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_up_circle);
				}
			}
		});

		// The account's photo value is appended directly to the base photo URL.
		String photo = ConstantsUrl.URL_USER_PHOTO + account.photo;
		Glide.with(context).asBitmap().load(photo).apply(FunctionsGlobal.centerCropRequestOptions()).into(new BitmapImageViewTarget(viewHolder.photo) {
			// Overriding setResource replaces Glide's default bitmap drawing with a circular
			// drawable; the context check keeps getResources from being called on a null context.
			@Override
			protected void setResource(Bitmap resource) {
				if (context != null) {
					RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
					circularBitmapDrawable.setCircular(true);
					viewHolder.photo.setImageDrawable(circularBitmapDrawable);
				}
			}
		});

		viewHolder.partnerModelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, PartnerDetailActivity.class);
				// The partner detail screen is identified by view_uid, and its result goes back to
				// the fragment under REQUEST_PARTNER_DETAIL.
				intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, account.view_uid);
				fragment.startActivityForResult(intent, ConstantRequests.REQUEST_PARTNER_DETAIL);
			}
		});

		viewHolder.accountUsername.setText(account.username);

		// Width limits are reset on every bind because setEms fixes both minimum and maximum
		// width, and a recycled row would otherwise keep them. Example: a 30-character email is
		// held to 9 ems; a 12-character one has no limit.
		viewHolder.emailText.setMinWidth(0);
		viewHolder.emailText.setMaxWidth(Integer.MAX_VALUE);
		if(account.email != null){
			if(account.email.length() >= 25){
				viewHolder.emailText.setEms(9);
			}
		}

		viewHolder.partnerSuspendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The local name shadows the fragment field, which is why the outer fragment is
				// reached through AdminPartnerDetailAdapter.this. Showing the dialog requires
				// context to be an AppCompatActivity.
				PartnerSuspendDialog fragment = new PartnerSuspendDialog();
				fragment.init(R.layout.dialog_suspend_partner, account.view_uid, prefManager, strReq,
						account.partner_suspend_date, account.partner_suspend_reason, AdminPartnerDetailAdapter.this.fragment);
				fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), ConstantsTag.TAG_DRIVER_SUSPEND);
				fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
			}
		});

		// Any non-zero suspend flag counts as suspended and gets the active icon.
		if(account.partner_suspend_flag != 0){
			viewHolder.partnerSuspendButton.setImageResource(R.drawable.ic_suspend_active);
		} else{
			viewHolder.partnerSuspendButton.setImageResource(R.drawable.ic_suspend_inactive);
		}

		CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.partnerEdit, 20);
		// The pencil icon variant follows the layout colour preference, drawn over the circle
		// background set just above.
		if (prefManager.getLayoutColorIcon()) {
			viewHolder.partnerEdit.setImageResource(R.drawable.ic_pencil);
		} else {
			viewHolder.partnerEdit.setImageResource(R.drawable.ic_pencil_white);
		}
	}

	/**
	 * Runs three checks in order: online, then logged in, then activity not finishing. The first
	 * two failures show a toast; a finishing activity silently does nothing. The dialog text is
	 * chosen by the target status (2 accepted, 1 register, anything else cancel). Only the
	 * positive button sends the request; the negative button has no listener and just dismisses
	 * the dialog.
	 */
	private void changeStatus(final Account account, final int status){
		if(FunctionsGlobal.isOnline((Activity) context)){
			if(prefManager.isLoggedIn()){
				if(!((Activity) context).isFinishing()){
					String title;
					String message;
					if(status == 2) { //done
						title = context.getString(R.string.admin_partner_detail_change_status_accepted_confirmation_title);
						message = String.format(Locale.getDefault(), context.getString(R.string.admin_partner_detail_change_status_accepted_confirmation_message), account.name);
					} else if(status == 1){ //wait
						title = context.getString(R.string.admin_partner_detail_change_status_register_confirmation_title);
						message = String.format(Locale.getDefault(), context.getString(R.string.admin_partner_detail_change_status_register_confirmation_message), account.name);
					} else { // cancel
						title = context.getString(R.string.admin_partner_detail_change_status_cancel_confirmation_title);
						message = String.format(Locale.getDefault(), context.getString(R.string.admin_partner_detail_change_status_cancel_confirmation_message), account.name);
					}
					AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title)
							.setMessage(message)
							.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									changeStatusOnline(account, status);
								}
							}).setNegativeButton(context.getString(R.string.cancel), null).create();

					alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, alertDialog));
					alertDialog.show();
				}
			} else{
				Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
			}
		} else{
			Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a POST that replaces the strReq field and queues it under TAG_CHANGE_STATUS_PARTNER.
	 * The account is changed only after the server reports success, so a failed or rejected
	 * request leaves the row as it was.
	 */
	private void changeStatusOnline(final Account account, final int status){
		strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ADMIN_PARTNER_CHANGE_STATUS, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS_PARTNER, ConstantsTag.TAG_LOG_RESPONSE, response));
				try {
					JSONObject jObj = new JSONObject(response);
					// A response missing the success key makes getBoolean throw JSONException;
					// that lands in the catch below, which only prints the stack trace and shows
					// no message to the user.
					boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
					if(success){
						// The Account in the list is changed in place, so notifyDataSetChanged
						// below rebinds its row with the buttons for the new status.
						account.partner_status = status;
						String successMessage;
						if(account.partner_status == 2){ //done
							successMessage = context.getString(R.string.admin_partner_detail_change_status_accepted_success);
						} else if(account.partner_status == 1){ //wait
							successMessage = context.getString(R.string.admin_partner_detail_change_status_register_success);
						} else { // cancel
							successMessage = context.getString(R.string.admin_partner_detail_change_status_cancel_success);
						}
						Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
						notifyDataSetChanged();
					} else{
						// When success is false, the server's own error text is logged and shown
						// as the toast.
						String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS_PARTNER, ConstantsTag.TAG_LOG_ERROR, errorMessage));
						Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP failures are only logged; the user gets no toast and the row is
				// not changed.
				Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS_PARTNER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
			}
		}) {

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json");
				// Every call reads the bearer token and language from PrefManager, so each request
				// carries the current login and locale.
				headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
				headers.put("Accept-Language", prefManager.getLanguage());
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				// Sent form-encoded; the status goes as its decimal string, for example "2" when
				// accepting.
				Map<String, String> params = new HashMap<>();
				params.put(TAG_VIEW_UID, account.view_uid);
				params.put(TAG_PARTNER_STATUS, String.valueOf(status));
				return params;
			}

		};

		AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_STATUS_PARTNER);
	}

	@Override
	public int getItemCount() {
		// Row count follows the shared list directly, so changes to that list show up only after a
		// notify call.
		return accounts.size();
	}

	/**
	 * Looks up every child view once per inflated row, so binding a recycled row reuses these
	 * references instead of calling findViewById again.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		public final TextView nameText;
		public final TextView emailText;
		public final ImageButton callButton;
		public final ImageButton emailButton;
		public final TextView phoneText;
		public final TextView creationDateText;
		public final TextView usernameText;
		public final ImageButton chatButton;
		public final ImageButton statusButton;
		public final ImageButton cancelButton;
		public final TextView partnerDateAcceptText;
		public final ImageView emailVerifiedView;
		public final LinearLayout ratingLayout;
		public final LinearLayout headerReport;
		public final LinearLayout detailReport;
		public final ImageView arrowView;
		public final ImageView photo;
		public final RelativeLayout partnerModelLayout;
		public final TextView accountUsername;
		public final ImageView phoneVerifiedView;
		public final ImageView formPartner;
		public final ImageView partnerSuspendButton;
		public final ImageView partnerEdit;

		public ViewHolder(View itemView) {
			super(itemView);
			this.nameText = itemView.findViewById(R.id.name);
			this.usernameText = itemView.findViewById(R.id.username);
			this.emailText = itemView.findViewById(R.id.email);
			this.phoneText = itemView.findViewById(R.id.phone);
			this.creationDateText = itemView.findViewById(R.id.creation_date);
			this.callButton = itemView.findViewById(R.id.call);
			this.emailButton = itemView.findViewById(R.id.send_email);
			this.chatButton = itemView.findViewById(R.id.chat);
			this.statusButton = itemView.findViewById(R.id.status);
			this.cancelButton = itemView.findViewById(R.id.cancel);
			this.partnerDateAcceptText = itemView.findViewById(R.id.partner_date_accept);
			this.emailVerifiedView = itemView.findViewById(R.id.email_verified);
			this.ratingLayout = itemView.findViewById(R.id.rating_layout);
			this.headerReport = itemView.findViewById(R.id.header_report_partner);
			this.detailReport = itemView.findViewById(R.id.detail_report_partner);
			this.arrowView = itemView.findViewById(R.id.arrow_report_partner);
			this.photo = itemView.findViewById(R.id.image_profile_report_partner);
			this.partnerModelLayout = itemView.findViewById(R.id.partner_model_layout);
			this.accountUsername = itemView.findViewById(R.id.account_username);
			this.phoneVerifiedView = itemView.findViewById(R.id.phone_verified);
			this.formPartner = itemView.findViewById(R.id.form);
			this.partnerSuspendButton = itemView.findViewById(R.id.partner_suspend);
			this.partnerEdit = itemView.findViewById(R.id.partner_edit);
		}

	}
}
