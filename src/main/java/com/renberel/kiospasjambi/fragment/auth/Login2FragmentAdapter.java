/*
 * Hosts a two-page login and register pager under a tab strip, and keeps tab selection, pager
 * position and tab colours in step. onCreateView builds the tab list and an AccountAdapter on the
 * child fragment manager. init then links the pager and the tab strip in both directions,
 * reselects the tab remembered in lastTab and colours the tabs. Any tab selection, by tap or by
 * swipe through the page change listener, stores the position and recolours every tab. The latest
 * created fragment is exposed through getInstance, so the page can be switched from outside with
 * changeTabRegister or changeTabLogin.
 */
package com.renberel.kiospasjambi.fragment.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.cta.AccountAdapter;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.TabEnum;
import com.renberel.kiospasjambi.widget.tablayout.AccountTabLayout;

import java.util.ArrayList;

public class Login2FragmentAdapter extends Fragment {

    private static final String TAG = Login2FragmentAdapter.class.getSimpleName();

    private View rootView;
    private AccountAdapter accountAdapter;
    private ArrayList<TabEnum> loginTabEnum;
    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Index of the last selected tab. It is a field rather than saved view state, so it survives
     * the view being rebuilt while this fragment lives, and it starts at 0, the login tab.
     */
    private int lastTab;

    /**
     * Set in onCreate to the most recently created fragment. Nothing here clears it, so it keeps
     * pointing at that fragment after its view is gone.
     */
    private static Login2FragmentAdapter instance;

    public Login2FragmentAdapter() {
    }

    public static Login2FragmentAdapter newInstance() {
        Login2FragmentAdapter fragment = new Login2FragmentAdapter();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(getActivity());
        loginTabEnum = new ArrayList<>();
        loginTabEnum.add(new TabEnum(R.string.login_title, Login2Fragment.newInstance()));
        loginTabEnum.add(new TabEnum(R.string.register_title, Register2Fragment.newInstance()));

        // Set AccountAdapter that will manage each fragment
        accountAdapter = new AccountAdapter(getChildFragmentManager(), loginTabEnum);

        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_two_adapter, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // Rebuilt on every view creation, replacing the list and adapter made in onCreate, so each
        // new view gets fresh login and register fragment instances.
        loginTabEnum = new ArrayList<>();
        loginTabEnum.add(new TabEnum(R.string.login_title, Login2Fragment.newInstance()));
        loginTabEnum.add(new TabEnum(R.string.register_title, Register2Fragment.newInstance()));

        // Set AccountAdapter that will manage each fragment
        accountAdapter = new AccountAdapter(getChildFragmentManager(), loginTabEnum);

        init();

        return rootView;
    }

    private void init() {
        // Set Login Tab Layout
        if (getResources().getInteger(R.integer.app_type) == 1 || loginTabEnum.size() <= 1) {
            viewHolder.accountTabLayout.setVisibility(View.GONE);
        }
        setLoginTabLayout();

        // Calling select on a tab that is already selected only fires onTabReselected, which does
        // nothing here. That is why setTabColor is called explicitly afterwards to colour the
        // initial state.
        viewHolder.accountTabLayout.getTabAt(lastTab).select();

        setTabColor();
    }

    private void setLoginTabLayout() {
        // Set the AccountAdapter onto the view pager
        viewHolder.loginPager.setAdapter(accountAdapter);
        viewHolder.accountTabLayout.createTabs(loginTabEnum);
        // Swiping the pager selects the matching tab through this listener. That selection reaches
        // the tab listener below, which updates lastTab and the colours.
        viewHolder.loginPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.accountTabLayout));
        viewHolder.accountTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false jumps straight to the page without the scroll animation.
                viewHolder.loginPager.setCurrentItem(tab.getPosition(), false);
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
     * Colours the tab whose index equals the pager's current page with the CustomColor colours,
     * and every other tab with the inactive resources on white. For example, with page 1 showing,
     * tab 0 gets the inactive colours and tab 1 the active ones. Each tab must have a custom view
     * holding tab_menu_text and tab_menu_line.
     */
    private void setTabColor() {
        int currentItem = viewHolder.loginPager.getCurrentItem();
        int tabSum = loginTabEnum.size();

        for (int i = 0; i < tabSum; i++) {
            View v = viewHolder.accountTabLayout.getTabAt(i).getCustomView();

            TextView textView = v.findViewById(R.id.tab_menu_text);
            View line = v.findViewById(R.id.tab_menu_line);

            if (currentItem == i) {
                CustomColor.changeTextColor(getContext(), textView);
                CustomColor.changeBackgroundColor(getContext(), line);
            } else {
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_text_inactive));
                textView.setBackgroundColor(Color.WHITE);
                line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_line_inactive));
            }
        }
    }

    /**
     * This method and changeTabLogin both just move the pager to the given index. The page change
     * listener then selects the tab, so lastTab and the colours follow.
     */
    public void changeTabRegister(int position) {
        viewHolder.loginPager.setCurrentItem(position);
    }

    public void changeTabLogin(int position) {
        viewHolder.loginPager.setCurrentItem(position);
    }

    /**
     * Null until a fragment of this class has run onCreate.
     */
    public static Login2FragmentAdapter getInstance() {
        return instance;
    }

    public static class ViewHolder {
        public final ViewPager loginPager;
        public final AccountTabLayout accountTabLayout;
        public final RelativeLayout mainLayout;

        public ViewHolder(View v) {
            loginPager = v.findViewById(R.id.login_pager);
            accountTabLayout = v.findViewById(R.id.login_tab);
            mainLayout = v.findViewById(R.id.main_layout);
        }
    }
}
