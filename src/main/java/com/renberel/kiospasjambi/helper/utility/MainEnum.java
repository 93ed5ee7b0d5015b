/*
 * Groups five constant tables that pair Android string resource ids with fixed integer codes:
 * button kinds, list tabs, list display styles, and a two-level item category tree. Each enum
 * keeps its values in final fields set once by its constructor and hands them out through plain
 * getters, so nothing here changes after class loading. ItemCategoryEnum holds arrays of
 * ItemSubCategoryEnum constants, so the subcategory enum must be initialised first and is the only
 * place the numeric subcategory ids live. Button types run 0 to 38 and tab types 0 to 8, while
 * category ids 39 to 54 and subcategory ids 55 to 197 never overlap each other.
 */
package com.renberel.kiospasjambi.helper.utility;

import com.renberel.kiospasjambi.R;

/**
 * Serves only as a namespace for the nested enums; it has no fields or methods of its own, and
 * callers always reach the constants as MainEnum.SomeEnum.CONSTANT.
 */
public class MainEnum {

    /**
     * Each constant carries an explicit numeric type plus three string resource ids, one each for
     * a title, a value and a label, which callers resolve through a Context or Resources. The type
     * is the number meant for storing or comparing, because generated R ids can change from one
     * build to the next while the type only changes if it is edited here.
     */
    public enum CTAButtonEnum {

        /**
         * The types are written out by hand rather than taken from ordinal(). Right now they match
         * the declaration order exactly, for example LINE is declared second and has type 1.
         * Inserting a constant in the middle keeps every existing type unchanged but shifts
         * ordinals, so compare with getType(), not ordinal().
         */
        WA(0, R.string.my_component_cta_button_wa, R.string.my_component_cta_button_wa_value, R.string.my_component_cta_button_wa_label),
        LINE(1, R.string.my_component_cta_button_line, R.string.my_component_cta_button_line_value, R.string.my_component_cta_button_line_label),
        PHONE(2, R.string.my_component_cta_button_phone, R.string.my_component_cta_button_phone_value, R.string.my_component_cta_button_phone_label),
        EMAIL(3, R.string.my_component_cta_button_email, R.string.my_component_cta_button_email_value, R.string.my_component_cta_button_email_label),
        FACEBOOK(4, R.string.my_component_cta_button_facebook, R.string.my_component_cta_button_facebook_value, R.string.my_component_cta_button_facebook_label),
        TWITTER(5, R.string.my_component_cta_button_twitter, R.string.my_component_cta_button_twitter_value, R.string.my_component_cta_button_twitter_label),
        INSTAGRAM(6, R.string.my_component_cta_button_instagram, R.string.my_component_cta_button_instagram_value, R.string.my_component_cta_button_instagram_label),
        LINK(7, R.string.my_component_cta_button_link, R.string.my_component_cta_button_link_value, R.string.my_component_cta_button_link_label),
        TOPUP(8, R.string.my_component_cta_button_topup, R.string.my_component_cta_button_topup_value, R.string.my_component_cta_button_topup_label),
        WITHDRAW(9, R.string.my_component_cta_button_withdraw, R.string.my_component_cta_button_withdraw_value, R.string.my_component_cta_button_withdraw_label),
        MESSAGE(10, R.string.my_component_cta_button_message, R.string.my_component_cta_button_message_value, R.string.my_component_cta_button_message_label),
        PRODUCT(11, R.string.my_component_cta_button_product, R.string.my_component_cta_button_product_value, R.string.my_component_cta_button_product_label),
        NEAR_ME(12, R.string.my_component_cta_button_near_me, R.string.my_component_cta_button_near_me_value, R.string.my_component_cta_button_near_me_label),
        CART(13, R.string.my_component_cta_button_cart, R.string.my_component_cta_button_cart_value, R.string.my_component_cta_button_cart_label),
        ACCOUNT(14, R.string.my_component_cta_button_account, R.string.my_component_cta_button_account_value, R.string.my_component_cta_button_account_label),
        SEARCH(15, R.string.my_component_cta_button_search, R.string.my_component_cta_button_search_value, R.string.my_component_cta_button_search_label),
        REGISTER_DRIVER(16, R.string.my_component_cta_button_register_driver, R.string.my_component_cta_button_register_driver_value, R.string.my_component_cta_button_register_driver_label),
        REGISTER_PARTNER(17, R.string.my_component_cta_button_register_partner, R.string.my_component_cta_button_register_partner_value, R.string.my_component_cta_button_register_partner_label),
        FORM(18, R.string.my_component_cta_button_form, R.string.my_component_cta_button_form_value, R.string.my_component_cta_button_form_label),
        SHOPPING(19, R.string.my_component_cta_button_shopping, R.string.my_component_cta_button_shopping_value, R.string.my_component_cta_button_shopping_label),
        DISCUSSION(20, R.string.my_component_cta_button_discussion, R.string.my_component_cta_button_discussion_value, R.string.my_component_cta_button_discussion_label),
        BALANCE(21, R.string.my_component_cta_button_balance, R.string.my_component_cta_button_balance_value, R.string.my_component_cta_button_balance_label),
        MESSAGE_LIST(22, R.string.my_component_cta_button_message_list, R.string.my_component_cta_button_message_list_value, R.string.my_component_cta_button_message_list_label),
        PROFILE(23, R.string.my_component_cta_button_profile, R.string.my_component_cta_button_profile_value, R.string.my_component_cta_button_profile_label),
        ADDRESS(24, R.string.my_component_cta_button_address, R.string.my_component_cta_button_address_value, R.string.my_component_cta_button_address_label),
        PASSWORD(25, R.string.my_component_cta_button_password, R.string.my_component_cta_button_password_value, R.string.my_component_cta_button_password_label),
        REFERRAL(26, R.string.my_component_cta_button_referral, R.string.my_component_cta_button_referral_value, R.string.my_component_cta_button_referral_label),
        REFERRAL_LIST(27, R.string.my_component_cta_button_referral_list, R.string.my_component_cta_button_referral_list_value, R.string.my_component_cta_button_referral_list_label),
        BACK(28, R.string.my_component_cta_button_back, R.string.my_component_cta_button_back_value, R.string.my_component_cta_button_back_label),
        LOGOUT(29, R.string.my_component_cta_button_logout, R.string.my_component_cta_button_logout_value, R.string.my_component_cta_button_logout_label),

        /**
         * The constants from here to the end are grouped by blank lines into sets of four, four
         * and one, and their types simply continue the sequence. The next new constant should take
         * type 39 so that no two constants share a number.
         */
        DRIVER_MAPS(30, R.string.my_component_cta_button_driver_maps, R.string.my_component_cta_button_driver_maps_value, R.string.my_component_cta_button_driver_maps_label),
        DRIVER_WAITING(31, R.string.my_component_cta_button_driver_waiting, R.string.my_component_cta_button_driver_waiting_value, R.string.my_component_cta_button_driver_waiting_label),
        DRIVER_DONE(32, R.string.my_component_cta_button_driver_done, R.string.my_component_cta_button_driver_done_value, R.string.my_component_cta_button_driver_done_label),
        DRIVER_CANCEL(33, R.string.my_component_cta_button_driver_cancel, R.string.my_component_cta_button_driver_cancel_value, R.string.my_component_cta_button_driver_cancel_label),

        PARTNER_SALES(34, R.string.my_component_cta_button_partner_sales, R.string.my_component_cta_button_partner_sales_value, R.string.my_component_cta_button_partner_sales_label),
        PARTNER_PRODUCT(35, R.string.my_component_cta_button_partner_product, R.string.my_component_cta_button_partner_product_value, R.string.my_component_cta_button_partner_product_label),
        PARTNER_DISCOUNT(36, R.string.my_component_cta_button_partner_discount, R.string.my_component_cta_button_partner_discount_value, R.string.my_component_cta_button_partner_discount_label),
        PARTNER_CANCEL(37, R.string.my_component_cta_button_partner_cancel, R.string.my_component_cta_button_partner_cancel_value, R.string.my_component_cta_button_partner_cancel_label),

        /**
         * The semicolon ends the constant list, and the fields and methods below apply to every
         * constant above. A new button needs three string resources that follow the same _value
         * and _label suffix pattern, or this line will not compile.
         */
        CUSTOMER_POINTS(38, R.string.my_component_cta_button_customer_points, R.string.my_component_cta_button_customer_points_value, R.string.my_component_cta_button_customer_points_label);

        /**
         * Numeric code for the button, unique within this enum, from 0 for WA up to 38 for
         * CUSTOMER_POINTS. No method here turns a stored type back into a constant, so callers
         * have to scan values() for a matching getType().
         */
        private final int type;
        /**
         * Resource id of the button's title string. It is an R.string id, not the text, so showing
         * it needs a Context.
         */
        private final int titleId;
        /**
         * Resource id of the button's value string, resolved the same way as the title. How a
         * caller uses the resolved value is not set here.
         */
        private final int valueId;
        private final int labelId;

        /**
         * Parameters arrive in the order type, title, value, label, matching the argument order of
         * every constant above. Swapping two resource arguments in a constant still compiles,
         * because all four are int.
         */
        CTAButtonEnum(int type, int title, int value, int label) {
            this.type = type;
            this.titleId = title;
            this.valueId = value;
            this.labelId = label;
        }

        /**
         * Returns the stored R.string id unchanged. Each of the four getters is a plain read of a
         * final field and never returns 0 for a constant declared here.
         */
        public int getLabelId() {
            return labelId;
        }

        public int getTitleId() {
            return titleId;
        }

        /**
         * Returns the hand-assigned code, for example 2 for PHONE and 38 for CUSTOMER_POINTS,
         * which is the value to use for switch statements, persistence or comparisons across
         * builds.
         */
        public int getType() {
            return type;
        }

        public int getValueId() {
            return valueId;
        }
    }

    /**
     * Describes the tabs of a list screen. Each constant pairs a title string resource with a
     * numeric type, and the type can serve as a tab position or a stored key.
     */
    public enum MyListTabEnum {

        /**
         * The constructor takes the title first and the type second, the reverse of CTAButtonEnum.
         * Types are 0 to 8 in declaration order, so PRODUCT is 0 and CTA is 8.
         */
        PRODUCT(R.string.menu_tab_my_list_product, 0),
        SERVICE(R.string.menu_tab_my_list_service, 1),
        BLOG(R.string.menu_tab_my_list_blog, 2),
        COURRIER(R.string.menu_tab_my_list_courrier, 3),
        PLACE(R.string.menu_tab_my_list_place, 4),
        DIGITAL(R.string.menu_tab_my_list_digital, 5),
        LINK(R.string.menu_tab_my_list_link, 6),
        WIDGET(R.string.menu_tab_my_list_widget, 7),
        CTA(R.string.menu_tab_my_list_cta, 8);

        /**
         * R.string id of the tab caption. Turning it into text needs a Context.
         */
        private final int titleId;
        /**
         * Hand-assigned tab code. It currently equals ordinal() for every constant, but that only
         * holds while constants are appended at the end with the next number, 9.
         */
        private final int type;

        /**
         * Stores both arguments unchanged. Because both are int, passing them in CTAButtonEnum's
         * order (type first) would compile and silently swap title and type.
         */
        MyListTabEnum(int title, int type) {
            this.titleId = title;
            this.type = type;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * The one enum here with no numeric code, so a constant can only be identified by its name()
     * or ordinal(). Storing the ordinal ties saved data to the declaration order below, and
     * storing the name ties it to the constant's spelling.
     */
    public enum MyComponentListStyleEnum {

        /**
         * Ordinals run from LIST at 0 to LIST_DETAIL at 4. A new style appended at the end keeps
         * the existing ordinals, but one inserted in the middle shifts every ordinal after it.
         */
        LIST(R.string.my_component_list_style_list),
        GRID(R.string.my_component_list_style_grid),
        GRID_INFO(R.string.my_component_list_style_grid_info),
        GRID_SPACE(R.string.my_component_list_style_grid_space),
        LIST_DETAIL(R.string.my_component_list_style_list_detail);

        /**
         * R.string id of the style's display name. It is the only data each constant carries.
         */
        private final int titleId;

        MyComponentListStyleEnum(int title) {
            this.titleId = title;
        }

        public int getTitleId() {
            return titleId;
        }
    }

    /**
     * Flat list of every subcategory, each pairing a title string resource with a numeric
     * subcategory id. There are 141 constants with ids from 55 to 197. Two numbers in that range,
     * 92 and 160, are not used, so ids cannot be computed from ordinal() and do not form an
     * unbroken run.
     */
    public enum ItemSubCategoryEnum {

        /**
         * Constants are grouped by their prefix, and each group is listed in the same order inside
         * its parent's array in ItemCategoryEnum. For example the fourteen FASHION_WOMEN_
         * constants hold ids 55 to 68.
         */
        FASHION_WOMEN_TOPS(R.string.ca_fashion_women_tops, 55),
        FASHION_WOMEN_PANTS(R.string.ca_fashion_women_pants, 56),
        FASHION_WOMEN_DRESS(R.string.ca_fashion_women_dress, 57),
        FASHION_WOMEN_OVERALL(R.string.ca_fashion_women_overall, 58),
        FASHION_WOMEN_BAG(R.string.ca_fashion_women_bag, 59),
        FASHION_WOMEN_SHOES(R.string.ca_fashion_women_shoes, 60),
        FASHION_WOMEN_WATCHES(R.string.ca_fashion_women_watches, 61),
        FASHION_WOMEN_GLASSES(R.string.ca_fashion_women_glasses, 62),
        FASHION_WOMEN_ACCESSORIES(R.string.ca_fashion_women_accessories, 63),
        FASHION_WOMEN_BATIK(R.string.ca_fashion_women_batik, 64),
        FASHION_WOMEN_MUSLIM(R.string.ca_fashion_women_muslim, 65),
        FASHION_WOMEN_MATERNITY(R.string.ca_fashion_women_maternity, 66),
        FASHION_WOMEN_SPORTS(R.string.ca_fashion_women_sports, 67),
        FASHION_WOMEN_UNDERWEAR(R.string.ca_fashion_women_underwear, 68),
        FASHION_MEN_TOPS(R.string.ca_fashion_men_tops, 69),
        FASHION_MEN_PANTS(R.string.ca_fashion_men_pants, 70),
        FASHION_MEN_FORMAL(R.string.ca_fashion_men_formal, 71),
        FASHION_MEN_BAG(R.string.ca_fashion_men_bag, 72),
        FASHION_MEN_SHOES(R.string.ca_fashion_men_shoes, 73),
        FASHION_MEN_WATCHES(R.string.ca_fashion_men_watches, 74),
        FASHION_MEN_GLASSES(R.string.ca_fashion_men_glasses, 75),
        FASHION_MEN_ACCESSORIES(R.string.ca_fashion_men_accessories, 76),
        FASHION_MEN_BATIK(R.string.ca_fashion_men_batik, 77),
        FASHION_MEN_MUSLIM(R.string.ca_fashion_men_muslim, 78),
        FASHION_MEN_SPORTS(R.string.ca_fashion_men_sports, 79),
        FASHION_MEN_UNDERWEAR(R.string.ca_fashion_men_underwear, 80),
        BEAUTY_MAKE_UP(R.string.ca_beauty_make_up, 81),
        BEAUTY_FACIAL_CARE(R.string.ca_beauty_facial_care, 82),
        BEAUTY_BODY_CARE(R.string.ca_beauty_body_care, 83),
        BEAUTY_HAIR_CARE(R.string.ca_beauty_hair_care, 84),
        BEAUTY_NAIL_CARE(R.string.ca_beauty_nail_care, 85),
        BEAUTY_MEN_CARE(R.string.ca_beauty_men_care, 86),
        BEAUTY_PERFUME(R.string.ca_beauty_perfume, 87),
        HEALTH_MEDICINE(R.string.ca_health_medicine, 88),
        HEALTH_VITAMIN(R.string.ca_health_vitamin, 89),
        HEALTH_DIET(R.string.ca_health_diet, 90),
        HEALTH_MEDICAL(R.string.ca_health_medical, 91),
        /**
         * The HEALTH_ group ends with ids 88, 89, 90, 91 and then 93, so the next group starts at
         * 94 for HANDPHONE_SMARTPHONE.
         */
        HEALTH_OTHER(R.string.ca_health_other, 93),
        HANDPHONE_SMARTPHONE(R.string.ca_handphone_smartphone, 94),
        HANDPHONE_PHONE(R.string.ca_handphone_phone, 95),
        HANDPHONE_ACCESSORIES(R.string.ca_handphone_accessories, 96),
        HANDPHONE_TABLET(R.string.ca_handphone_tablet, 97),
        HANDPHONE_BATTERIES(R.string.ca_handphone_batteries, 98),
        HANDPHONE_CHARGER(R.string.ca_handphone_charger, 99),
        HANDPHONE_POWER_BANK(R.string.ca_handphone_power_bank, 100),
        COMPUTER_COMPUTER(R.string.ca_computer_computer, 101),
        COMPUTER_LAPTOP(R.string.ca_computer_laptop, 102),
        COMPUTER_COMPONENT(R.string.ca_computer_component, 103),
        COMPUTER_ACCESSORIES(R.string.ca_computer_accessories, 104),
        COMPUTER_NETWORK(R.string.ca_computer_network, 105),
        COMPUTER_PRINTER(R.string.ca_computer_printer, 106),
        COMPUTER_PRINTER_INK(R.string.ca_computer_printer_ink, 107),
        COMPUTER_FAX(R.string.ca_computer_fax, 108),
        COMPUTER_PROJECTOR(R.string.ca_computer_projector, 109),
        COMPUTER_MODEM(R.string.ca_computer_modem, 110),
        COMPUTER_HARDISK(R.string.ca_computer_hardisk, 111),
        COMPUTER_SOFTWARE(R.string.ca_computer_software, 112),
        CAMERA_ANALOG(R.string.ca_camera_analog, 113),
        CAMERA_DIGITAL(R.string.ca_camera_digital, 114),
        CAMERA_INSTANT(R.string.ca_camera_instant, 115),
        CAMERA_VIDEO(R.string.ca_camera_video, 116),
        CAMERA_LENS(R.string.ca_camera_lens, 117),
        CAMERA_FLASH(R.string.ca_camera_flash, 118),
        CAMERA_BATTERIES(R.string.ca_camera_batteries, 119),
        CAMERA_ACCESSORIES(R.string.ca_camera_accessories, 120),
        CAMERA_BAG(R.string.ca_camera_bag, 121),
        ELECTRONICS_TV(R.string.ca_electronics_tv, 122),
        ELECTRONICS_AUDIO_VIDEO(R.string.ca_electronics_audio_video, 123),
        ELECTRONICS_LAUNDRY(R.string.ca_electronics_laundry, 124),
        ELECTRONICS_FREEZER(R.string.ca_electronics_freezer, 125),
        ELECTRONICS_AC(R.string.ca_electronics_ac, 126),
        ELECTRONICS_KITCHEN(R.string.ca_electronics_kitchen, 127),
        ELECTRONICS_OTHER(R.string.ca_electronics_other, 128),
        BABY_AND_KIDS_BOY_CLOTHES(R.string.ca_baby_and_kids_boy_clothes, 129),
        BABY_AND_KIDS_GIRL_CLOTHES(R.string.ca_baby_and_kids_girl_clothes, 130),
        BABY_AND_KIDS_BABY_CLOTHES(R.string.ca_baby_and_kids_baby_clothes, 131),
        BABY_AND_KIDS_BOY_SHOES(R.string.ca_baby_and_kids_boy_shoes, 132),
        BABY_AND_KIDS_GIRL_SHOES(R.string.ca_baby_and_kids_girl_shoes, 133),
        BABY_AND_KIDS_BABY_SHOES(R.string.ca_baby_and_kids_baby_shoes, 134),
        BABY_AND_KIDS_BOY_ACCESSORIES(R.string.ca_baby_and_kids_boy_accessories, 135),
        BABY_AND_KIDS_GIRL_ACCESSORIES(R.string.ca_baby_and_kids_girl_accessories, 136),
        BABY_AND_KIDS_TOOLS(R.string.ca_baby_and_kids_tools, 137),
        BABY_AND_KIDS_BABY_CARE(R.string.ca_baby_and_kids_baby_care, 138),
        BABY_AND_KIDS_TOYS(R.string.ca_baby_and_kids_toys, 139),
        BABY_AND_KIDS_DIAPER(R.string.ca_baby_and_kids_diaper, 140),
        FOOD_AND_DRINK_FAST_FOOD(R.string.ca_food_and_drink_fast_food, 141),
        FOOD_AND_DRINK_CANNED(R.string.ca_food_and_drink_canned, 142),
        FOOD_AND_DRINK_SNACK(R.string.ca_food_and_drink_snack, 143),
        FOOD_AND_DRINK_DRINK(R.string.ca_food_and_drink_drink, 144),
        FOOD_AND_DRINK_ADULT_MILK(R.string.ca_food_and_drink_adult_milk, 145),
        FOOD_AND_DRINK_CHILDREN_MILK(R.string.ca_food_and_drink_children_milk, 146),
        FOOD_AND_DRINK_COFFE_TEA(R.string.ca_food_and_drink_coffee_tea, 147),
        FOOD_AND_DRINK_FAST_DRINK(R.string.ca_food_and_drink_fast_drink, 148),
        FOOD_AND_DRINK_INGREDIENTS(R.string.ca_food_and_drink_ingredients, 149),
        FOOD_AND_DRINK_SEASONING(R.string.ca_food_and_drink_seasoning, 150),
        FOOD_AND_DRINK_COMPLEMENTARY(R.string.ca_food_and_drink_complementary, 151),
        HOME_FURNITURE(R.string.ca_home_furniture, 152),
        HOME_HOME_CARE(R.string.ca_home_home_care, 153),
        HOME_TOOLS(R.string.ca_home_tools, 154),
        HOME_BED(R.string.ca_home_bed, 155),
        HOME_BATH(R.string.ca_home_bath, 156),
        HOME_KITCHEN(R.string.ca_home_kitchen, 157),
        HOME_DINING(R.string.ca_home_dining, 158),
        HOME_GARDEN(R.string.ca_home_garden, 159),
        /**
         * HOME_GARDEN is 159 and HOME_DECORATION is 161, the second skipped id in this enum. Code
         * that checks for an id range, such as 152 to 161 for the HOME_ group, has to account for
         * that hole.
         */
        HOME_DECORATION(R.string.ca_home_decoration, 161),
        SPORT_FITNESS(R.string.ca_sport_fitness, 162),
        SPORT_TOOLS(R.string.ca_sport_tools, 163),
        SPORT_ACCESSORIES(R.string.ca_sport_accessories, 164),
        AUTOMOTIVE_CAR(R.string.ca_automotive_car, 165),
        AUTOMOTIVE_MOTORCYCLE(R.string.ca_automotive_motorcycle, 166),
        AUTOMOTIVE_OIL(R.string.ca_automotive_oil, 167),
        AUTOMOTIVE_MAINTENANCE(R.string.ca_automotive_maintenance, 168),
        AUTOMOTIVE_CAR_ACCESSORIES(R.string.ca_automotive_car_accessories, 169),
        AUTOMOTIVE_MOTORCYCLE_ACCESSORIES(R.string.ca_automotive_motorcycle_accessories, 170),
        AUTOMOTIVE_WHEEL(R.string.ca_automotive_wheel, 171),
        OFFICE_AND_STATIONARY_STATIONARY(R.string.ca_office_and_stationary_stationary, 172),
        OFFICE_AND_STATIONARY_DRAWING(R.string.ca_office_and_stationary_drawing, 173),
        OFFICE_AND_STATIONARY_PAPER(R.string.ca_office_and_stationary_paper, 174),
        OFFICE_AND_STATIONARY_MAILING(R.string.ca_office_and_stationary_mailing, 175),
        OFFICE_AND_STATIONARY_MAP(R.string.ca_office_and_stationary_map, 176),
        OFFICE_AND_STATIONARY_OFFICE(R.string.ca_office_and_stationary_office, 177),
        HOBBY_BOOK(R.string.ca_hobby_book, 178),
        HOBBY_MUSIC(R.string.ca_hobby_music, 179),
        HOBBY_GAME(R.string.ca_hobby_game, 180),
        HOBBY_COLLECTION(R.string.ca_hobby_collection, 181),
        HOBBY_TOYS(R.string.ca_hobby_toys, 182),
        HOBBY_PET(R.string.ca_hobby_pet, 183),
        HOBBY_OTHER(R.string.ca_hobby_other, 184),
        SERVICE_RESTAURANT(R.string.ca_service_restaurant, 185),
        SERVICE_HOTEL(R.string.ca_service_hotel, 186),
        SERVICE_REPAIR(R.string.ca_service_repair, 187),
        SERVICE_WASH(R.string.ca_service_wash, 188),
        SERVICE_SPA(R.string.ca_service_spa, 189),
        SERVICE_SALON_MUA(R.string.ca_service_salon_mua, 190),
        SERVICE_KARAOKE(R.string.ca_service_karaoke, 191),
        SERVICE_HEALTH(R.string.ca_service_health, 192),
        SERVICE_CLEANING(R.string.ca_service_cleaning, 193),
        SERVICE_COURSE(R.string.ca_service_course, 194),
        SERVICE_PHOTOGRAPHY(R.string.ca_service_photography, 195),
        SERVICE_FREELANCER(R.string.ca_service_freelancer, 196),
        /**
         * Last constant, holding the highest id, 197. A new subcategory must be declared here and
         * also added to the array of one ItemCategoryEnum constant, or it will not appear under
         * any category.
         */
        SERVICE_OTHER(R.string.ca_service_other, 197);

        /**
         * R.string id of the subcategory's display name, resolved like the other title ids in this
         * class.
         */
        private final int titleId;
        /**
         * Hand-assigned numeric id for the subcategory. Within this enum it is unique, and it
         * never collides with any ItemCategoryEnum.categoryId, since those stop at 54.
         */
        private final int subCategoryId;

        /**
         * Stores the title resource id and the numeric id unchanged. The argument order, title
         * then id, is the same as in MyListTabEnum.
         */
        ItemSubCategoryEnum(int title, int subCategoryId) {
            this.titleId = title;
            this.subCategoryId = subCategoryId;
        }

        /**
         * Returns the fixed id, for example 162 for SPORT_FITNESS. No reverse lookup from id to
         * constant is declared in this enum, so callers scan values().
         */
        public int getSubCategoryId() {
            return subCategoryId;
        }

        public int getTitleId() {
            return titleId;
        }
    }

    /**
     * Top level of the item category tree. Each constant carries a title resource, a numeric
     * category id from 39 to 54 in declaration order, and the array of its ItemSubCategoryEnum
     * children. Across the sixteen categories the arrays hold 141 entries, and every
     * ItemSubCategoryEnum constant appears in exactly one of them.
     */
    public enum ItemCategoryEnum {

        /**
         * Each array lists its subcategories in their declaration order. Here FASHION_WOMEN with
         * id 39 gets the fourteen children with ids 55 through 68. A subcategory's parent can only
         * be found by searching these arrays, since ItemSubCategoryEnum keeps no link back to its
         * category.
         */
        FASHION_WOMEN(R.string.ca_fashion_women, 39, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.FASHION_WOMEN_TOPS, ItemSubCategoryEnum.FASHION_WOMEN_PANTS, ItemSubCategoryEnum.FASHION_WOMEN_DRESS, ItemSubCategoryEnum.FASHION_WOMEN_OVERALL, ItemSubCategoryEnum.FASHION_WOMEN_BAG, ItemSubCategoryEnum.FASHION_WOMEN_SHOES, ItemSubCategoryEnum.FASHION_WOMEN_WATCHES, ItemSubCategoryEnum.FASHION_WOMEN_GLASSES, ItemSubCategoryEnum.FASHION_WOMEN_ACCESSORIES, ItemSubCategoryEnum.FASHION_WOMEN_BATIK, ItemSubCategoryEnum.FASHION_WOMEN_MUSLIM, ItemSubCategoryEnum.FASHION_WOMEN_MATERNITY, ItemSubCategoryEnum.FASHION_WOMEN_SPORTS, ItemSubCategoryEnum.FASHION_WOMEN_UNDERWEAR}),
        FASHION_MEN(R.string.ca_fashion_men, 40, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.FASHION_MEN_TOPS, ItemSubCategoryEnum.FASHION_MEN_PANTS, ItemSubCategoryEnum.FASHION_MEN_FORMAL, ItemSubCategoryEnum.FASHION_MEN_BAG, ItemSubCategoryEnum.FASHION_MEN_SHOES, ItemSubCategoryEnum.FASHION_MEN_WATCHES, ItemSubCategoryEnum.FASHION_MEN_GLASSES, ItemSubCategoryEnum.FASHION_MEN_ACCESSORIES, ItemSubCategoryEnum.FASHION_MEN_BATIK, ItemSubCategoryEnum.FASHION_MEN_MUSLIM, ItemSubCategoryEnum.FASHION_MEN_SPORTS, ItemSubCategoryEnum.FASHION_MEN_UNDERWEAR}),
        BEAUTY(R.string.ca_beauty, 41, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.BEAUTY_MAKE_UP, ItemSubCategoryEnum.BEAUTY_FACIAL_CARE, ItemSubCategoryEnum.BEAUTY_BODY_CARE, ItemSubCategoryEnum.BEAUTY_HAIR_CARE, ItemSubCategoryEnum.BEAUTY_NAIL_CARE, ItemSubCategoryEnum.BEAUTY_MEN_CARE, ItemSubCategoryEnum.BEAUTY_PERFUME}),
        HEALTH(R.string.ca_health, 42, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.HEALTH_MEDICINE, ItemSubCategoryEnum.HEALTH_VITAMIN, ItemSubCategoryEnum.HEALTH_DIET, ItemSubCategoryEnum.HEALTH_MEDICAL, ItemSubCategoryEnum.HEALTH_OTHER}),
        HANDPHONE(R.string.ca_handphone, 43, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.HANDPHONE_SMARTPHONE, ItemSubCategoryEnum.HANDPHONE_PHONE, ItemSubCategoryEnum.HANDPHONE_ACCESSORIES, ItemSubCategoryEnum.HANDPHONE_TABLET, ItemSubCategoryEnum.HANDPHONE_BATTERIES, ItemSubCategoryEnum.HANDPHONE_CHARGER, ItemSubCategoryEnum.HANDPHONE_POWER_BANK}),
        COMPUTER(R.string.ca_computer, 44, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.COMPUTER_COMPUTER, ItemSubCategoryEnum.COMPUTER_LAPTOP, ItemSubCategoryEnum.COMPUTER_COMPONENT, ItemSubCategoryEnum.COMPUTER_ACCESSORIES, ItemSubCategoryEnum.COMPUTER_NETWORK, ItemSubCategoryEnum.COMPUTER_PRINTER, ItemSubCategoryEnum.COMPUTER_PRINTER_INK, ItemSubCategoryEnum.COMPUTER_FAX, ItemSubCategoryEnum.COMPUTER_PROJECTOR, ItemSubCategoryEnum.COMPUTER_MODEM, ItemSubCategoryEnum.COMPUTER_HARDISK, ItemSubCategoryEnum.COMPUTER_SOFTWARE}),
        CAMERA(R.string.ca_camera, 45, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.CAMERA_ANALOG, ItemSubCategoryEnum.CAMERA_DIGITAL, ItemSubCategoryEnum.CAMERA_INSTANT, ItemSubCategoryEnum.CAMERA_VIDEO, ItemSubCategoryEnum.CAMERA_LENS, ItemSubCategoryEnum.CAMERA_FLASH, ItemSubCategoryEnum.CAMERA_BATTERIES, ItemSubCategoryEnum.CAMERA_ACCESSORIES, ItemSubCategoryEnum.CAMERA_BAG}),
        ELECTRONICS(R.string.ca_electronics, 46, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.ELECTRONICS_TV, ItemSubCategoryEnum.ELECTRONICS_AUDIO_VIDEO, ItemSubCategoryEnum.ELECTRONICS_LAUNDRY, ItemSubCategoryEnum.ELECTRONICS_FREEZER, ItemSubCategoryEnum.ELECTRONICS_AC, ItemSubCategoryEnum.ELECTRONICS_KITCHEN, ItemSubCategoryEnum.ELECTRONICS_OTHER}),
        BABY_AND_KIDS(R.string.ca_baby_and_kids, 47, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.BABY_AND_KIDS_BOY_CLOTHES, ItemSubCategoryEnum.BABY_AND_KIDS_GIRL_CLOTHES, ItemSubCategoryEnum.BABY_AND_KIDS_BABY_CLOTHES, ItemSubCategoryEnum.BABY_AND_KIDS_BOY_SHOES, ItemSubCategoryEnum.BABY_AND_KIDS_GIRL_SHOES, ItemSubCategoryEnum.BABY_AND_KIDS_BABY_SHOES, ItemSubCategoryEnum.BABY_AND_KIDS_BOY_ACCESSORIES, ItemSubCategoryEnum.BABY_AND_KIDS_GIRL_ACCESSORIES, ItemSubCategoryEnum.BABY_AND_KIDS_TOOLS, ItemSubCategoryEnum.BABY_AND_KIDS_BABY_CARE, ItemSubCategoryEnum.BABY_AND_KIDS_TOYS, ItemSubCategoryEnum.BABY_AND_KIDS_DIAPER}),
        FOOD_AND_DRINK(R.string.ca_food_and_drink, 48, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.FOOD_AND_DRINK_FAST_FOOD, ItemSubCategoryEnum.FOOD_AND_DRINK_CANNED, ItemSubCategoryEnum.FOOD_AND_DRINK_SNACK, ItemSubCategoryEnum.FOOD_AND_DRINK_DRINK, ItemSubCategoryEnum.FOOD_AND_DRINK_ADULT_MILK, ItemSubCategoryEnum.FOOD_AND_DRINK_CHILDREN_MILK, ItemSubCategoryEnum.FOOD_AND_DRINK_COFFE_TEA, ItemSubCategoryEnum.FOOD_AND_DRINK_FAST_DRINK, ItemSubCategoryEnum.FOOD_AND_DRINK_INGREDIENTS, ItemSubCategoryEnum.FOOD_AND_DRINK_SEASONING, ItemSubCategoryEnum.FOOD_AND_DRINK_COMPLEMENTARY}),
        HOME(R.string.ca_home, 49, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.HOME_FURNITURE, ItemSubCategoryEnum.HOME_HOME_CARE, ItemSubCategoryEnum.HOME_TOOLS, ItemSubCategoryEnum.HOME_BED, ItemSubCategoryEnum.HOME_BATH, ItemSubCategoryEnum.HOME_KITCHEN, ItemSubCategoryEnum.HOME_DINING, ItemSubCategoryEnum.HOME_GARDEN, ItemSubCategoryEnum.HOME_DECORATION}),
        /**
         * The smallest group. SPORT with id 50 holds only three children, with ids 162, 163 and
         * 164, so getItemSubCategory().length is 3.
         */
        SPORT(R.string.ca_sport, 50, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.SPORT_FITNESS, ItemSubCategoryEnum.SPORT_TOOLS, ItemSubCategoryEnum.SPORT_ACCESSORIES}),
        AUTOMOTIVE(R.string.ca_automotive, 51, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.AUTOMOTIVE_CAR, ItemSubCategoryEnum.AUTOMOTIVE_MOTORCYCLE, ItemSubCategoryEnum.AUTOMOTIVE_OIL, ItemSubCategoryEnum.AUTOMOTIVE_MAINTENANCE, ItemSubCategoryEnum.AUTOMOTIVE_CAR_ACCESSORIES, ItemSubCategoryEnum.AUTOMOTIVE_MOTORCYCLE_ACCESSORIES, ItemSubCategoryEnum.AUTOMOTIVE_WHEEL}),
        OFFICE_AND_STATIONARY(R.string.ca_office_and_stationary, 52, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.OFFICE_AND_STATIONARY_STATIONARY, ItemSubCategoryEnum.OFFICE_AND_STATIONARY_DRAWING, ItemSubCategoryEnum.OFFICE_AND_STATIONARY_PAPER, ItemSubCategoryEnum.OFFICE_AND_STATIONARY_MAILING, ItemSubCategoryEnum.OFFICE_AND_STATIONARY_MAP, ItemSubCategoryEnum.OFFICE_AND_STATIONARY_OFFICE}),
        HOBBY(R.string.ca_hobby, 53, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.HOBBY_BOOK, ItemSubCategoryEnum.HOBBY_MUSIC, ItemSubCategoryEnum.HOBBY_GAME, ItemSubCategoryEnum.HOBBY_COLLECTION, ItemSubCategoryEnum.HOBBY_TOYS, ItemSubCategoryEnum.HOBBY_PET, ItemSubCategoryEnum.HOBBY_OTHER}),
        /**
         * The comma after the last constant is allowed in Java before the semicolon and changes
         * nothing. SERVICE with id 54 holds the largest group, thirteen children with ids 185 to
         * 197.
         */
        SERVICE(R.string.ca_service, 54, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.SERVICE_RESTAURANT, ItemSubCategoryEnum.SERVICE_HOTEL, ItemSubCategoryEnum.SERVICE_REPAIR, ItemSubCategoryEnum.SERVICE_WASH, ItemSubCategoryEnum.SERVICE_SPA, ItemSubCategoryEnum.SERVICE_SALON_MUA, ItemSubCategoryEnum.SERVICE_KARAOKE, ItemSubCategoryEnum.SERVICE_HEALTH, ItemSubCategoryEnum.SERVICE_CLEANING, ItemSubCategoryEnum.SERVICE_COURSE, ItemSubCategoryEnum.SERVICE_PHOTOGRAPHY, ItemSubCategoryEnum.SERVICE_FREELANCER, ItemSubCategoryEnum.SERVICE_OTHER}),;

        /**
         * R.string id of the category's display name.
         */
        private final int titleId;
        /**
         * Hand-assigned category id, equal to 39 plus the constant's ordinal for all sixteen
         * constants as declared. That equality breaks if a constant is inserted anywhere but the
         * end.
         */
        private final int categoryId;
        /**
         * Child subcategories in display order. Each array is created once, in the constant
         * declaration above, and is never replaced.
         */
        private final ItemSubCategoryEnum[] itemSubCategory;

        /**
         * Keeps the array reference it is given as is, so the constant and its declaration share
         * one array.
         */
        ItemCategoryEnum(int title, int categoryId, ItemSubCategoryEnum[] itemSubCategory) {
            this.titleId = title;
            this.categoryId = categoryId;
            this.itemSubCategory = itemSubCategory;
        }

        /**
         * Returns the fixed category id, for example 48 for FOOD_AND_DRINK. This is the value to
         * store or compare, not the ordinal.
         */
        public int getCategoryId() {
            return categoryId;
        }

        /**
         * Returns the array held by the constant itself, not a copy, so every caller sees the same
         * instance. Writing into it would change the children seen everywhere for the rest of the
         * process, while reading or iterating has no side effect.
         */
        public ItemSubCategoryEnum[] getItemSubCategory() {
            return itemSubCategory;
        }

        /**
         * Returns the stored R.string id. Showing it still needs a Context, as with every other
         * title getter in this class.
         */
        public int getTitleId() {
            return titleId;
        }
    }
}
