/*
 * Lists the sub-categories of the shared Item's current category and stores the tapped position as
 * its sub_category. init takes the Item from MyListActivity, looks up the category enum by
 * item.category, resolves each sub-category's title resource to text, and binds the strings in
 * enum order. A row's position is therefore the stored value. After a tap the fragment goes back
 * through the activity's back handling.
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

public class MyListSubCategoryFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = MyListSubCategoryFragment.class.getSimpleName();

    private int selectedPosition = -1;

    private Item item;

    private View rootView;
    private ViewHolder viewHolder;

    private Boolean updated = false;

    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView categoryList;

        public ViewHolder(View rootView, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.categoryList = rootView.findViewById(R.id.list_category);
        }
    }

    /**
     * Requests an options menu, but onCreateOptionsMenu adds no items.
     */
    public MyListSubCategoryFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_sub_category, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    private void init() {
        // Only a MyListActivity host supplies the Item; the lookup below reads item.category and
        // needs it set.
        if (getActivity() instanceof MyListActivity) item = ((MyListActivity) getActivity()).getItem();

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_sub_category));

        // item.category is used as an ordinal into ItemCategoryEnum.values() and must be in range;
        // e.g. category 2 selects the third constant.
        MainEnum.ItemSubCategoryEnum[] subCategoryArray = MainEnum.ItemCategoryEnum.values()[item.category].getItemSubCategory();

        // A null array means the category has no sub-categories: no adapter is set, so the list is
        // empty and nothing can be picked.
        if (subCategoryArray != null) {
            String[] subCategoryStringArray = new String[subCategoryArray.length];

            for (int i = 0; i < subCategoryArray.length; i++) {
                subCategoryStringArray[i] = getString(subCategoryArray[i].getTitleId());
            }

            ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_my_list_sub_category, subCategoryStringArray);
            viewHolder.categoryList.setAdapter(categoryAdapter);
            viewHolder.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedPosition = i;
                    // Stores the row position as the sub-category index, e.g. tapping the third
                    // row stores 2, which matches the enum order used above.
                    item.sub_category = selectedPosition;

                    getActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
}
