/*
 * Builds partner info tabs with a title and icon from a list of TabMenuWithIcon entries. On the
 * tab titled partner_info_tab_message it also shows an unread-message badge taken from the
 * Account. createTabs passes each entry, in list order, to addTab together with the same account.
 * addTab inflates tab_partner_info, fills the text and icon, decides whether the badge shows, and
 * appends the tab. The badge reflects num_messages at the moment the tabs are created.
 */
package com.renberel.kiospasjambi.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.TabMenuWithIcon;

import java.util.ArrayList;

/**
 * TabLayout untuk info partner
 */
public class PartnerInfoLayout extends TabLayout {

    public PartnerInfoLayout(Context context) {
        super(context);
    }

    public PartnerInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PartnerInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createTabs(ArrayList<TabMenuWithIcon> partnerInfoTabs, Account account){
        int tabSize = partnerInfoTabs.size();
        for (int i = 0; i < tabSize; i++){
            addTab(partnerInfoTabs.get(i).getTitleId(), partnerInfoTabs.get(i).getIconId(), account);
        }
    }

    private void addTab(int titleId, int iconId, Account account){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_partner_info, null);
        TextView tabMenuText = v.findViewById(R.id.tab_menu_text);
        ImageView tabMenuIcon = v.findViewById(R.id.tab_menu_icon);
        tabMenuText.setText(getContext().getString(titleId));
        tabMenuIcon.setImageResource(iconId);
        TextView num_messages = v.findViewById(R.id.num_messages);
        // The badge starts hidden, so every tab except a qualifying message tab stays without one.
        num_messages.setVisibility(View.GONE);
        // The message tab is recognised by comparing the title resource id. The account is read
        // only here, so it can be null when the list has no message tab.
        if (titleId == R.string.partner_info_tab_message) {
            // Example: num_messages 3 shows a badge reading "3", while 0 or a negative count keeps
            // it hidden. Colours are applied before the badge becomes visible.
            if (account.num_messages > 0) {
                CustomColor.changeBackgroundColorOvalSecondary(getContext(), num_messages);
                CustomColor.changeTextColor(getContext(), num_messages);
                num_messages.setVisibility(View.VISIBLE);
                num_messages.setText(String.valueOf(account.num_messages));
            }
        }

        TabLayout.Tab tab = newTab();
        tab.setCustomView(v);
        addTab(tab);
    }
}
