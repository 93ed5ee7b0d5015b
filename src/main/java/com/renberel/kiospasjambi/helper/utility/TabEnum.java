/*
 * Holds enums that describe tab sets and colour choices by Android resource id. For the search and
 * account-setting tabs, they also build the fragment each tab opens.
 */
package com.renberel.kiospasjambi.helper.utility;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.account.AccountSettingPasswordFragment;
import com.renberel.kiospasjambi.fragment.account.AccountSettingShipmentFragment;
import com.renberel.kiospasjambi.fragment.app.SearchProductFragment;

public class TabEnum {
    /**
     * Title-only tabs. values() yields the constants in declaration order, so reordering them here
     * reorders anything built from values().
     */
    public enum MyListTabEnum {
        PRODUCT(R.string.menu_tab_my_list_product),
        SERVICE(R.string.menu_tab_my_list_service),
        BLOG(R.string.menu_tab_my_list_blog),
        COURRIER(R.string.menu_tab_my_list_courrier),
        PLACE(R.string.menu_tab_my_list_place),
        DIGITAL(R.string.menu_tab_my_list_digital),
        LINK(R.string.menu_tab_my_list_link),
        WIDGET(R.string.menu_tab_my_list_widget),
        CTA(R.string.menu_tab_my_list_cta);

        private final int titleId;

        MyListTabEnum(int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return this.titleId;
        }
    }

    /**
     * type runs 0 to 4 and equals each constant's ordinal, as declared. colorId is the normal
     * colour resource and selectedColorId the selected-state one.
     */
    public enum AppColorTabEnum {
        RED(0,R.color.app_red, R.color.app_red_selected),
        BLUE(1,R.color.app_blue,R.color.app_blue_selected),
        GREEN(2,R.color.app_green,R.color.app_green_selected),
        YELLOW(3,R.color.app_yellow,R.color.app_yellow_selected),
        PURPLE(4,R.color.app_purple,R.color.app_purple_selected);

        private final int type;
        private final int colorId;
        private final int selectedColorId;

        AppColorTabEnum(int type, int colorId, int selectedColorId) {
            this.type = type;
            this.colorId = colorId;
            this.selectedColorId = selectedColorId;
        }

        public int getColorId() {
            return this.colorId;
        }

        public int getSelectedColorId() {
            return this.selectedColorId;
        }

        public int getType() {
            return this.type;
        }
    }

    /**
     * searchCode runs 0 to 3 and equals each constant's ordinal; it is the value passed to the
     * fragment factory.
     */
    public enum SearchTabEnum {
        POPULAR(R.string.menu_tab_search_popular, 0),
        LATEST(R.string.menu_tab_search_latest, 1),
        CHEAPEST(R.string.menu_tab_search_cheapest, 2),
        MOST_EXPENSIVE(R.string.menu_tab_search_most_expensive, 3);

        private final int titleId;
        private final int searchCode;

        SearchTabEnum(int titleId, int searchCode) {
            this.titleId = titleId;
            this.searchCode = searchCode;
        }

        public int getTitleId() {
            return this.titleId;
        }

        /**
         * Creates a new fragment on every call, passing searchCode, for example 3 for
         * MOST_EXPENSIVE, to SearchProductFragment.newInstance.
         */
        public Fragment getFragment() {
            return SearchProductFragment.newInstance(this.searchCode);
        }
    }

    public enum AccountSettingTabEnum {
        SHIPMENT(R.string.menu_tab_account_setting_shipment),
        PASSWORD(R.string.menu_tab_account_setting_password);

        private final int titleId;

        AccountSettingTabEnum(int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return this.titleId;
        }

        public Fragment getFragment() {
            // Only SHIPMENT is tested, so every other constant, which is only PASSWORD, gets the
            // password fragment. A new constant therefore needs its own branch here.
            return this == SHIPMENT ? AccountSettingShipmentFragment.newInstance() : AccountSettingPasswordFragment.newInstance();
        }
    }
}
