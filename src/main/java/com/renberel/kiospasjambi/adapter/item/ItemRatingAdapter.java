/*
 * Draws a rating breakdown, one row per entry of the rating array, with the highest star first.
 * The row at position p is labelled with 5 - p and shows the count stored there, and its bar is
 * stretched to that count's share of max times a fixed dimension.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

public class ItemRatingAdapter extends ArrayAdapter<Integer> {

    private final Context context;
    private final int resource;
    private final int[] rating;
    private final int max;

    public ItemRatingAdapter(Context context, int resource, int[] rating, int max) {
        // The base adapter is given no data; getCount and getView read the rating array instead.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.rating = rating;
        this.max = max;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // A new holder is built and tagged on every call, including for recycled views.
        ViewHolder holder = new ViewHolder(convertView);

        convertView.setTag(holder);

        int val = rating[position];
        // Position 0 is labelled 5 and position 4 is labelled 1.
        int num = 5 - position;

        holder.nameText.setText(String.format(context.getString(R.string.item_review_rating_name), num));
        holder.numText.setText(String.valueOf(val));

        int width = getContext().getResources().getDimensionPixelSize(R.dimen.item_review_rating_line_width);

        ViewGroup.LayoutParams params = holder.line.getLayoutParams();
        // With a 200 px full width, val 3 and max 12, the bar is 200 * 0.25 = 50 px.
        params.width = (int) (width * ((float) val / max));
        holder.line.getLayoutParams().width = params.width;

        //ubah color
        CustomColor.changeBackgroundColor(getContext(), holder.line);

        return convertView;
    }


    @Override
    public int getCount() {
        return rating.length;
    }

    public static class ViewHolder {
        public final TextView nameText;
        public final TextView numText;
        public final View line;

        public ViewHolder(View itemView) {
            this.nameText = itemView.findViewById(R.id.rating_name);
            this.numText = itemView.findViewById(R.id.rating_num);
            this.line = itemView.findViewById(R.id.rating_line);
        }

    }

}
