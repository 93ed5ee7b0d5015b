package com.renberel.kiospasjambi.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.app.SearchAdapter;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.TabEnum;
import com.renberel.kiospasjambi.widget.tablayout.SearchTabLayout;

import java.util.ArrayList;

/**
 * Halaman ini digunakan untuk melakukan proses search product.
 */
public class SearchFragment extends Fragment {
    private static final String TAG = "SearchFragment";
    // ViewHolder untuk menyimpan layout id untuk caching
    private ViewHolder viewHolder;
    private ArrayList<TabEnum> searchTabEnums;
    private SearchAdapter searchAdapter;
    private int lastTab;

    /**
     * Membuat instance baru dari fragment ini.
     *
     * @return A new instance of fragment SearchFragment.
     */
    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        // Menginisialisasi view untuk caching
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // Inisialisasi SearchFragment
        init();

        return rootView;
    }

    /**
     * Method ini untuk menginisialisasi variabel-variabel yang ada pada SearchFragment
     */
    private void init() {
        // Menyiapkan tab untuk SearchFragment
        searchTabEnums = new ArrayList<>();

        // Menampilkan tab popular
        searchTabEnums.add(new TabEnum(R.string.menu_tab_search_popular, new SearchProductFragment().setSearchCode(0)));

        // Menampilkan tab latest
        searchTabEnums.add(new TabEnum(R.string.menu_tab_search_latest, new SearchProductFragment().setSearchCode(1)));

        // Menampilkan tab cheapest
        searchTabEnums.add(new TabEnum(R.string.menu_tab_search_cheapest, new SearchProductFragment().setSearchCode(2)));

        // Menampilkan tab most expensive
        searchTabEnums.add(new TabEnum(R.string.menu_tab_search_most_expensive, new SearchProductFragment().setSearchCode(3)));

        // Membuat adapter untuk search pager dan disesuaikan menggunakan fragment
        searchAdapter = new SearchAdapter(getChildFragmentManager(), searchTabEnums);
        // Menyiapkan search tab layout
        setSearchTabLayout();

        // Menentukan tab awal
        viewHolder.searchTabLayout.getTabAt(lastTab).select();

        // Mengatur warna tab layout
        setTabColor();
    }

    /**
     * Method ini digunakan untuk mengatur tab layout pada SearchFragment
     */
    private void setSearchTabLayout () {
        viewHolder.searchPager.setAdapter(searchAdapter);
        // Membuat tab berdasarkan tab enum list
        viewHolder.searchTabLayout.createTabs();
        // Mengatur behavior tab saat page berganti
        viewHolder.searchPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.searchTabLayout));

        // Mengatur behavior tab saat tab di click.
        viewHolder.searchTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewHolder.searchPager.setCurrentItem(tab.getPosition(), false);
                lastTab = tab.getPosition();

                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Method ini digunakan untuk memuat ulang hasil search pada tab yang sedang aktif
     */
    public void loadSearchProduct(){
        // Mengambil fragment dari adapter
        Fragment currentFragment = searchAdapter.getItem(viewHolder.searchPager.getCurrentItem());

        if (currentFragment instanceof SearchProductFragment) {
            ((SearchProductFragment)currentFragment).loadFirst();
        }
    }

    /**
     * Method ini digunakan untuk mengganti warna tab yang sedang aktif dan tidak aktif
     */
    private void setTabColor() {
        if (searchTabEnums != null) {
            int selectedPosition = viewHolder.searchPager.getCurrentItem();
            int numPage = searchTabEnums.size();

            for (int i = 0; i < numPage; i++) {
                // Mengatur tab
                TabLayout.Tab selectedTab = viewHolder.searchTabLayout.getTabAt(i);
                View customView = selectedTab.getCustomView();
                TextView tabTextView = customView.findViewById(R.id.tab_menu_text);
                View tabViewBawah = customView.findViewById(R.id.tab_menu_line);

                if (selectedPosition == i) {
                    // Mengatur warna text dan garis bawah
                    CustomColor.changeTextColor(getContext(), tabTextView);
                    CustomColor.changeBackgroundColor(getContext(), tabViewBawah);
                    tabViewBawah.setVisibility(View.VISIBLE);
                } else {
                    // Mengatur warna text dan garis bawah
                    tabTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.search_product_tab_inactive));
                    tabViewBawah.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.search_product_tab_inactive));
                    tabViewBawah.setVisibility(View.GONE);
                }
            }
        }
    }

    // Menyimpan view dari layout untuk caching
    public static class ViewHolder {
        // UI layout untuk fragment_search yaitu SearchPager
        public final ViewPager searchPager;
        // UI layout untuk fragment_search yaitu SearchTabLayout
        public final SearchTabLayout searchTabLayout;

        public ViewHolder(View itemView) {
            searchPager = itemView.findViewById(R.id.search_pager);
            searchTabLayout = itemView.findViewById(R.id.search_tab);
        }
    }
}
