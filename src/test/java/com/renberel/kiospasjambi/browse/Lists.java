package com.renberel.kiospasjambi.browse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.cart.Views;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the texts shown under a view with a given id, in layout order. */
final class Lists {
    private Lists() {
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View view : Views.all(root, id)) {
            if (view instanceof TextView) {
                out.add(((TextView) view).getText().toString());
            }
        }
        return out;
    }

    /** Row i of a RecyclerView, made and bound by its adapter as the list would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** The text of the view with this id in each row of a list (a RecyclerView or a ListView). */
    static List<String> column(View list, int id) {
        List<String> out = new ArrayList<>();
        if (list instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) list).getAdapter().getItemCount(); i++) {
                out.add(((TextView) row((RecyclerView) list, i).findViewById(id)).getText().toString());
            }
        } else {
            ListView listView = (ListView) list;
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                View row = listView.getAdapter().getView(i, null, listView);
                out.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return out;
    }
}
