/*
 * Binds call-to-action buttons as list rows from list_app_cta_list for a RecyclerView, showing
 * each button's description, an optional remote icon, a tinted arrow and a divider line. The
 * component passed in selects one of three visual themes, applied again on every bind. A click
 * hands the button, the shared PrefManager and StringRequest, and an Account carrying the App's
 * balance and currency to FunctionsGlobal.CTAOnClick.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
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
import com.renberel.kiospasjambi.model.Component;

import java.util.ArrayList;

public class AppCTAListAdapter extends RecyclerView.Adapter<AppCTAListAdapter.ViewHolder> {

	private final Context context;

	private final ArrayList<CTAButton> buttons;

	private final App app;
	private final PrefManager prefManager;
	/**
	 * Its theme field decides the row styling in onBindViewHolder; any theme other than 1, 2 or 3
	 * leaves the layout's own look.
	 */
	private final Component component;

	private final StringRequest strReq;

	public AppCTAListAdapter(Context context, ArrayList<CTAButton> buttons, App app, StringRequest strReq, Component component) {
		this.context = context;
		this.buttons = buttons;
		this.app = app;
		this.strReq = strReq;
		prefManager = new PrefManager(context);

		this.component = component;
	}

	@Override
	public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(this.context).inflate(R.layout.list_app_cta_list, parent, false);
		return new ViewHolder(view);
	}


	@SuppressWarnings("ConstantConditions")
	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

		final CTAButton ctaButton = buttons.get(position);
		// Only balance_total and currency are copied from app into this per-row Account, which the
		// click listener captures.
		final Account account = new Account();
		account.balance_total = app.balance_total;
		account.currency = app.currency;

		if (ctaButton.description != null) {
			holder.ctaTitle.setText(ctaButton.description);
		} else {
			holder.ctaTitle.setText(null);
		}

		// The URL is the base constant followed by the icon name; without a name, the icon view is
		// cleared.
		if (ctaButton.icon != null) {
			String icon = ConstantsUrl.URL_COMP_ICON_CTA + ctaButton.icon;
			Glide.with(this.context)
					.load(icon)
					.apply(FunctionsGlobal.defaultRequestOptions())
					.into(holder.ctaIcon);

		} else {
			Glide.with(this.context).clear(holder.ctaIcon);
			holder.ctaIcon.setImageDrawable(null);
		}

		// Arrow tint and divider color are applied on every bind regardless of theme; only theme 2
		// explicitly makes the divider visible.
		CustomColor.changeIconColorPrimaryCustom(this.context, holder.ctaArrow, R.drawable.ic_arrow_right);
		CustomColor.changeBackgroundColor(this.context, holder.ctaLine);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				FunctionsGlobal.CTAOnClick(context, ctaButton, prefManager, strReq, account);

			}
		});

		// Theme 1 rounds the card with radius 100. Themes 2 and 3 make the card transparent with
		// zero elevation, so what remains visible is the divider (theme 2) or the inner layout's
		// square background (theme 3).
		if (component.theme == 1) {

			holder.ctaBackground.setRadius(100);

		} else if (component.theme == 2) {

			holder.ctaBackground.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
			holder.ctaBackground.setCardElevation(0);
			holder.ctaLine.setVisibility(View.VISIBLE);

		} else if (component.theme == 3) {

			holder.ctaBackground.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
			holder.ctaBackground.setCardElevation(0);

			// Under theme 3 the stored preference picks the square background: true gives
			// background_square_black and false gives background_square_white. The title is set to
			// colorWhite in both cases.
			if (prefManager.getLayoutColorIcon()) {

				holder.ctaLayout.setBackgroundResource(R.drawable.background_square_black);

			} else {

				holder.ctaLayout.setBackgroundResource(R.drawable.background_square_white);

			}

			holder.ctaTitle.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));

		}


	}

	@Override
	public int getItemCount() {
		// Reports the list's current size; items added later show only after the owner notifies
		// the adapter.
		return buttons.size();
	}

	/**
	 * Looks up the title, arrow, icon, card, inner layout and divider once per inflated row for
	 * reuse across binds.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		public final TextView ctaTitle;
		public final ImageView ctaArrow;
		public final ImageView ctaIcon;
		public final CardView ctaBackground;
		public final RelativeLayout ctaLayout;
		public final View ctaLine;

		public ViewHolder(View view) {

			super(view);

			ctaTitle = view.findViewById(R.id.cta_title);
			ctaArrow = view.findViewById(R.id.cta_arrow);
			ctaIcon = view.findViewById(R.id.cta_icon);
			ctaBackground = view.findViewById(R.id.cta_background);
			ctaLayout = view.findViewById(R.id.cta_layout);
			ctaLine = view.findViewById(R.id.cta_line);
		}
	}
}
