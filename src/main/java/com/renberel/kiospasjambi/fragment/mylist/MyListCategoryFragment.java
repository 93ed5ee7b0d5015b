/*
 * Shows every item category as a tappable list and writes the tapped one into the Item taken from
 * the host MyListActivity. onCreateView inflates the layout, builds the ViewHolder and then runs
 * init, which fills the list and wires the click handler; a tap updates the item and goes back to
 * the previous screen.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
import com.renberel.kiospasjambi.helper.utility.MainEnum;
import com.renberel.kiospasjambi.model.Item;

public class MyListCategoryFragment extends Fragment {

    private static final String TAG = MyListCategoryFragment.class.getSimpleName();

    private View rootView;
    private ViewHolder viewHolder;

    private Item item;

    private Boolean updated = false;
    /**
     * Stays -1 until a row is tapped, then holds that row's position.
     */
    private int selectedPosition = -1;

    public MyListCategoryFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_category, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void init() {
        // The item is read only when the host is a MyListActivity; under any other host the field
        // keeps its initial null.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_category));

        // Labels are built in the enum's declaration order, so list position i is the number
        // stored in item.category; reordering the enum changes which number each row saves.
        int enumSize = MainEnum.ItemCategoryEnum.values().length;
        String dataString[] = new String[enumSize];
        for (int i = 0; i < enumSize; i++) {
            dataString[i] = getString(MainEnum.ItemCategoryEnum.values()[i].getTitleId());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.list_my_list_category, dataString);
        viewHolder.categoryList.setAdapter(adapter);
        viewHolder.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedPosition = i;

                // A different category clears sub_category to -1, since the old sub-category
                // belonged to the previous category. For example, moving from 2 to 3 sets
                // sub_category to -1, while tapping the current category again keeps it.
                if (item.category != selectedPosition) {
                    item.category = selectedPosition;
                    item.sub_category = -1;
                }

                // Back navigation closes this picker once the item holds the new choice.
                getActivity().onBackPressed();
            }
        });
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView categoryList;

        /**
         * The toolbar title belongs to the activity's layout, not this fragment's, so it is looked
         * up through the activity.
         */
        public ViewHolder(View rootView, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.categoryList = rootView.findViewById(R.id.list_category);
        }
    }
}
