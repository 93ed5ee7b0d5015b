/*
 * Binds a list of call-to-action buttons into the grid cells of the list_app_cta_grid_space layout
 * for a RecyclerView. Each bind picks the cell's icon: a remote image when the button names one,
 * otherwise a bundled drawable chosen by its type. It then fills the two text views and scales
 * padding and text size from the column count given at construction. It also wires a click that
 * hands the button, the shared PrefManager and StringRequest, and an Account built from the App's
 * balance and currency to FunctionsGlobal.CTAOnClick. The button list is held by reference, so
 * each position shows whatever that list holds when RecyclerView asks for it.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.CTAButton;

import java.util.ArrayList;

/**
 * Every view type inflates the same layout, so there is one kind of ViewHolder per grid cell.
 */
public class AppCTAGridSpaceAdapter extends RecyclerView.Adapter<AppCTAGridSpaceAdapter.ViewHolder> {

	private final Context context;

	private final ArrayList<CTAButton> buttons;

	/**
	 * Used only to choose icon padding and text size in onBindViewHolder, with 4 columns as the
	 * threshold for both.
	 */
	private final int col_num;
	private final App app;
	/**
	 * Created once from the context and passed to every click, so all cells share the same
	 * instance.
	 */
	private final PrefManager prefManager;

	/**
	 * Handed unchanged to FunctionsGlobal.CTAOnClick on each click; the adapter itself never sends
	 * it.
	 */
	private final StringRequest strReq;

	public AppCTAGridSpaceAdapter(Context context, ArrayList<CTAButton> buttons, int col_num, App app, StringRequest strReq) {
		this.context = context;
		this.buttons = buttons;
		this.col_num = col_num;
		this.app = app;
		this.strReq = strReq;
		prefManager = new PrefManager(context);
	}

	@Override
	public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context).inflate(R.layout.list_app_cta_grid_space, parent, false);
		return new ViewHolder(view);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

		final CTAButton ctaButton = buttons.get(position);
		// A fresh Account is built on every bind, and only balance_total and currency are copied
		// from app into it; the click listener below captures it.
		final Account account = new Account();
		account.balance_total = app.balance_total;
		account.currency = app.currency;

		//set image
		holder.image.setVisibility(View.VISIBLE);
		if (ctaButton.icon != null) {
			// ctaButton.icon is appended to the base URL, so it holds only the tail of the
			// address. Glide then loads the result into the ImageView with the shared default
			// request options.
			String icon = ConstantsUrl.URL_COMP_ICON_CTA + ctaButton.icon;
			Glide.with(this.context)
					.load(icon)
					.apply(FunctionsGlobal.defaultRequestOptions())
					.into(holder.image);

		} else {
			// Without a remote icon, the type selects a bundled drawable tinted by
			// CustomColor.changeIconColorCustom; for example, type 2 shows ic_cta_phone. Types 0
			// to 38 each have one, and any other type hides the image entirely.
			switch (ctaButton.type) {

				case 0:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_whatsapp);
					break;

				case 1:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_line);
					break;

				case 2:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_phone);
					break;

				case 3:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_email);
					break;

				case 4:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_facebook);
					break;

				case 5:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_twitter);
					break;

				case 6:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_instagram);
					break;

				case 7:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_link);
					break;

				case 8:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_topup);
					break;

				case 9:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_withdraw);
					break;

				case 10:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_admin);
					break;

				case 11:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_product);
					break;

				case 12:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_near_me);
					break;

				case 13:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_cart);
					break;

				case 14:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_account);
					break;

				case 15:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_search);
					break;

				case 16:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_register_driver);
					break;

				case 17:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_register_partner);
					break;

				case 18:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_form);
					break;

				case 19:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_shopping);
					break;

				case 20:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_discussion);
					break;

				case 21:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_balance);
					break;

				case 22:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_message_list);
					break;

				case 23:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_profile);
					break;

				case 24:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_address);
					break;

				case 25:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_password);
					break;

				case 26:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_referral);
					break;

				case 27:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_referral_list);
					break;

				case 28:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_back);
					break;

				case 29:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_logout);
					break;

				case 30:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_driver_maps);
					break;

				case 31:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_driver_waiting);
					break;

				case 32:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_driver_done);
					break;

				case 33:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_driver_cancel);
					break;

				case 34:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_partner_sales);
					break;

				case 35:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_partner_product);
					break;

				case 36:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_partner_discount);
					break;

				case 37:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_partner_cancel);
					break;

				case 38:
					CustomColor.changeIconColorCustom(this.context, holder.image, R.drawable.ic_cta_customer_point);
					break;

				default:
					holder.image.setVisibility(View.GONE);
					break;
			}

		}

		// Runs for every cell, including cells with a remote icon or a hidden image, applying
		// CustomColor's circle background helper to the ImageView with the argument 10.
		CustomColor.changeBackgroundColorCustomCircle(this.context, holder.image, 10);

		// A new listener is set on each bind and captures that bind's ctaButton and account, so a
		// recycled holder always acts on the button it currently shows.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				FunctionsGlobal.CTAOnClick(context, ctaButton, prefManager, strReq, account);
			}
		});

		// Types 0 to 7 show the description as the title and the value beneath it. For example, a
		// type 3 button with description "Help" and a null value shows "Help" and an empty value
		// line. Higher types put the description into the value view and hide the title, leaving a
		// single line of text.
		if (ctaButton.type <= 7) {
			if (ctaButton.description != null) {
				holder.titleView.setText(ctaButton.description);
				holder.titleView.setVisibility(View.VISIBLE);
			} else {
				holder.titleView.setVisibility(View.GONE);
			}

			if (ctaButton.value != null) {
				holder.valueView.setText(ctaButton.value);
			} else {
				// Clearing the text rather than skipping it keeps a recycled holder from still
				// showing a previous button's value.
				holder.valueView.setText(null);
			}
		} else {
			if (ctaButton.description != null) {
				holder.valueView.setText(ctaButton.description);
				holder.titleView.setVisibility(View.GONE);
			} else {
				holder.valueView.setText(null);
			}
		}

		//set padding
		if (ctaButton.icon != null) {
			// Remote icons fill the ImageView with no padding. Bundled drawables get padding in
			// raw pixels: 24 on each side up to 4 columns and 8 beyond. For example, col_num 3
			// gives 24 and col_num 5 gives 8.
			holder.image.setPadding(0, 0, 0, 0);
		} else if (col_num <= 4) {
			holder.image.setPadding(24, 24, 24, 24);
		} else {
			holder.image.setPadding(8, 8, 8, 8);
		}
		//set text size

		if (col_num == 4) {
			// Text size follows col_num: exactly 4 uses text_size_very_small, and more than 4 uses
			// text_size_xvery_small. Fewer than 4 keeps the size set in the layout. getDimension
			// returns pixels, hence COMPLEX_UNIT_PX.
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
			holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
		} else if (col_num > 4) {
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
			holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
		}
	}

	@Override
	public int getItemCount() {
		// Reports the list's current size; changes to the shared list appear only after the owner
		// notifies the adapter.
		return buttons.size();
	}

	/**
	 * Looks up the icon, title and value views once per inflated cell, so binds don't repeat
	 * findViewById.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final ImageView image;
		public final TextView titleView;
		public final TextView valueView;

		public ViewHolder(View view) {

			super(view);

			image = view.findViewById(R.id.image);
			titleView = view.findViewById(R.id.title);
			valueView = view.findViewById(R.id.value);

		}
	}
}
