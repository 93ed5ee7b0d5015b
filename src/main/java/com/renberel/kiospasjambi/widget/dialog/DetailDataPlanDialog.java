/*
 * Shows a data plan's title, description and price in a bottom sheet, with a close icon that
 * dismisses it. init sets the layout id and values. They are written to the saved state and
 * restored before inflation, so the sheet survives recreation.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;

import java.text.NumberFormat;
import java.util.Locale;

public class DetailDataPlanDialog extends BottomSheetDialogFragment {

    private static final String TAG = DetailDataPlanDialog.class.getSimpleName();

    private String title;
    private String description;
    private int price;
    private int layout;
    private ViewHolder viewHolder;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restored before inflate because the layout id is needed to inflate. Without this, a
        // recreated instance would inflate layout 0.
        if (savedInstanceState != null) {
            layout = savedInstanceState.getInt("layout");
            title = savedInstanceState.getString("title");
            description = savedInstanceState.getString("description");
            price = savedInstanceState.getInt("price");
        }
        final View view = inflater.inflate(layout, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        _init();

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("layout", layout);
        outState.putString("title", title);
        outState.putString("description", description);
        outState.putInt("price", price);
    }

    private void _init() {
        viewHolder.titleView.setText(title);
        viewHolder.descriptionView.setText(description);
        // Formats the price with the default locale's grouping. For example, 25000 becomes "Rp
        // 25,000" in English or "Rp 25.000" in Indonesian.
        viewHolder.priceView.setText(String.format(Locale.getDefault(), "Rp %s",
                NumberFormat.getNumberInstance(Locale.getDefault()).format(price)));

        viewHolder.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Must be called before showing. The layout must contain views with ids title, description,
     * price and close.
     */
    public void init(int layout, String title, String description, int price) {
        this.layout = layout;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public static class ViewHolder {

        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView priceView;
        public final ImageView closeView;

        public ViewHolder(View v) {
            titleView = v.findViewById(R.id.title);
            descriptionView = v.findViewById(R.id.description);
            priceView = v.findViewById(R.id.price);
            closeView = v.findViewById(R.id.close);
        }

    }

}
