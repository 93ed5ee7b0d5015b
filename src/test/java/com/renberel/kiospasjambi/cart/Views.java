package com.renberel.kiospasjambi.cart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Test helper: finds shown views. */
public final class Views {
    private Views() {
    }

    /** The shown views with this id under the root, in layout order. */
    public static List<View> all(View root, int id) {
        List<View> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<View> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, out);
            }
        }
    }

    /** Lays a list out (as a shown window would) and clicks the row at the position. */
    public static void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
    }

    /** Lays a list out (as a shown window would), scrolled to the position, and gives that row. */
    public static View row(RecyclerView list, int position) {
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            list.scrollToPosition(position);
        }
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        if (row == null) {
            throw new AssertionError("no row " + position + ": adapter " + list.getAdapter()
                    + " count " + (list.getAdapter() == null ? -1 : list.getAdapter().getItemCount())
                    + " children " + list.getChildCount() + " lm " + list.getLayoutManager());
        }
        return row.itemView;
    }

    /** An amount as the screens write it, in the app's locale. */
    public static String money(long amount) {
        return NumberFormat.getNumberInstance(Locale.getDefault()).format(amount);
    }

    /** The label a value stands beside: the first view of the value's row. */
    public static String label(View value) {
        return text(((ViewGroup) value.getParent()).getChildAt(0));
    }

    /** Whether a laid out amount stands on its label's line (its row's first view), its currency just before it. */
    public static boolean onLabelsLine(View currency, View amount) {
        View label = ((ViewGroup) amount.getParent()).getChildAt(0);
        return amount.getWidth() > 0 && currency.getParent() == amount.getParent()
                && label.getTop() == amount.getTop() && currency.getTop() == amount.getTop()
                && label.getRight() <= currency.getLeft() && currency.getRight() <= amount.getLeft();
    }

    /** The text of a TextView. */
    public static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }
}
