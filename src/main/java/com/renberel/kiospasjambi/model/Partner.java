/*
 * Parses partner-related JSON into Partner objects. One class serves three shapes, chosen by the
 * type argument: TAG_DETAIL_PARTNER (0) for profile fields such as name, city and ratings,
 * TAG_DETAIL_PARTNER_LIST (1) for list entries with price and open state, and
 * TAG_DETAIL_PARTNER_VOUCHER (2) for voucher terms. Each shape fills only its own group of fields,
 * and the rest stay at Java defaults. fromJsonPartnerDetailList and fromJsonPartnerVoucherList
 * walk a JSONArray and call the constructor with the matching selector. All keys are null-guarded,
 * and parse errors are printed and swallowed.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Partner {
	/**
	 * Filled by both the list and voucher shapes from the same "type" key. The profile shape
	 * leaves it 0.
	 */
	public int type;
	private static final String TAG_CODE = "code";
	private static final String TAG_CATEGORY = "category";
	private static final String TAG_TYPE = "type";
	private static final String TAG_STYLE = "style";
	private static final String TAG_VALUE = "value";
	private static final String TAG_MIN_PRICE = "min_price";
	private static final String TAG_MAX_PRICE = "max_price";
	private static final String TAG_UNIQUE_ID = "unique_id";
	private static final String TAG_VIEW_UID = "view_uid";
	private static final String TAG_PAYMENT_TYPE = "payment_type";
	private static final String TAG_START_DATE = "start_date";
	private static final String TAG_END_DATE = "end_date";
	private static final String TAG_QUANTITY = "quantity";
	private static final String TAG_COURRIER_TYPE = "courrier_type";
	private static final String TAG_MAX_USE = "max_use";
	/**
	 * Constructor selector for the voucher shape. A selector value outside 0 to 2 matches no
	 * branch and fills nothing.
	 */
	public static final int TAG_DETAIL_PARTNER_VOUCHER = 2;
	public String code;
	public int category;
	public int style;
	public int value;
	public int min_price;
	public int max_price;
	public String unique_id;
	public int payment_type;
	public String start_date;
	public String end_date;
	public int quantity;
	public int courrier_type;
	public int max_use;

	private static final String TAG_PARTNER_ID = "partner_id";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_PRICE = "price";
	private static final String TAG_PRICE_BEFORE = "price_before";
	private static final String TAG_CLOSE_STATUS = "close_status";
	private static final String TAG_IS_OPEN = "is_open";
	private static final String TAG_PURCHASABLE = "purchasable";
	private static final String TAG_TEXT_BUY = "text_buy";
	/**
	 * Constructor selector for the list shape. The fields below, plus currency, are read only in
	 * that branch.
	 */
	public static final int TAG_DETAIL_PARTNER_LIST = 1;
	public int partner_id;
	public String image;
	public int price;
	public String currency;
	public int price_before;
	public String close_status;
	public int is_open;
	public int purchasable;
	public String text_buy;
	/**
	 * content and set_origin_flag are read only by the list shape.
	 */
	public String content;
	public int set_origin_flag;

	private static final String TAG_PHOTO = "photo";
	private static final String TAG_NAME = "name";
	private static final String TAG_CURRENCY = "currency";
	private static final String TAG_CITY_NAME = "city_name";
	private static final String TAG_SELLER_RATING = "seller_rating";
	private static final String TAG_SELLER_DISCUSSION_RATE = "seller_discussion_rate";
	private static final String TAG_SELLER_MESSAGE_RATE = "seller_message_rate";
	/**
	 * Constructor selector for the profile shape. It fills view_uid and the fields below.
	 */
	public static final int TAG_DETAIL_PARTNER = 0;
	public String photo;
	public String name;
	public String city_name;
	public int seller_rating;
	public int seller_discussion_rate;
	public int seller_message_rate;

	private static final String TAG_TITLE = "title";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";

	/**
	 * view_uid is read in all three shapes; title is read only in the list shape.
	 */
	public String view_uid;
	public String title;

	/**
	 * The type parameter shadows the field of the same name, so this.type is needed to assign the
	 * field. One try spans all branches, so a wrongly typed value ends the parse for every field
	 * after it in that branch.
	 */
	public Partner(JSONObject object, int type) {
		try {
			if (type == TAG_DETAIL_PARTNER) {
				this.view_uid = (object.isNull(TAG_VIEW_UID) ? null
						: object.getString(TAG_VIEW_UID));
				this.photo = (object.isNull(TAG_PHOTO) ? null : object
						.getString(TAG_PHOTO));
				this.name = (object.isNull(TAG_NAME) ? null : object
						.getString(TAG_NAME));
				this.city_name = (object.isNull(TAG_CITY_NAME) ? null : object
						.getString(TAG_CITY_NAME));
				this.seller_rating = (object.isNull(TAG_SELLER_RATING) ? 0
						: object.getInt(TAG_SELLER_RATING));
				this.seller_discussion_rate = (object
						.isNull(TAG_SELLER_DISCUSSION_RATE) ? 0 : object
						.getInt(TAG_SELLER_DISCUSSION_RATE));
				this.seller_message_rate = (object
						.isNull(TAG_SELLER_MESSAGE_RATE) ? 0 : object
						.getInt(TAG_SELLER_MESSAGE_RATE));
			} else if (type == TAG_DETAIL_PARTNER_LIST) {
				this.view_uid = (object.isNull(TAG_VIEW_UID) ? null
						: object.getString(TAG_VIEW_UID));
				this.title = (object.isNull(TAG_TITLE) ? null : object
						.getString(TAG_TITLE));
				this.type = (object.isNull(TAG_TYPE) ? 0 : object
						.getInt(TAG_TYPE));
				this.content = (object.isNull(TAG_CONTENT) ? null : object
						.getString(TAG_CONTENT));
				this.image = (object.isNull(TAG_IMAGE) ? null : object
						.getString(TAG_IMAGE));
				this.set_origin_flag = (object.isNull(TAG_SET_ORIGIN_FLAG) ? 0
						: object.getInt(TAG_SET_ORIGIN_FLAG));
				this.partner_id = (object.isNull(TAG_PARTNER_ID) ? 0 : object
						.getInt(TAG_PARTNER_ID));
				this.price = (object.isNull(TAG_PRICE) ? 0 : object
						.getInt(TAG_PRICE));
				this.is_open = (object.isNull(TAG_IS_OPEN) ? 0 : object
						.getInt(TAG_IS_OPEN));
				this.close_status = (object.isNull(TAG_CLOSE_STATUS) ? null
						: object.getString(TAG_CLOSE_STATUS));
				this.price_before = (object.isNull(TAG_PRICE_BEFORE) ? 0
						: object.getInt(TAG_PRICE_BEFORE));
				this.purchasable = (object.isNull(TAG_PURCHASABLE) ? 0
						: object.getInt(TAG_PURCHASABLE));
				this.text_buy = (object.isNull(TAG_TEXT_BUY) ? null : object
						.getString(TAG_TEXT_BUY));
				// currency is read only here, even though its key constant sits with the profile
				// keys.
				this.currency = (object.isNull(TAG_CURRENCY) ? null : object
						.getString(TAG_CURRENCY));
			} else if (type == TAG_DETAIL_PARTNER_VOUCHER) {
				this.code = (object.isNull(TAG_CODE) ? null : object
						.getString(TAG_CODE));
				this.category = (object.isNull(TAG_CATEGORY) ? 0 : object
						.getInt(TAG_CATEGORY));
				this.type = (object.isNull(TAG_TYPE) ? 0 : object
						.getInt(TAG_TYPE));
				this.style = (object.isNull(TAG_STYLE) ? 0 : object
						.getInt(TAG_STYLE));
				this.value = (object.isNull(TAG_VALUE) ? 0 : object
						.getInt(TAG_VALUE));
				this.min_price = (object.isNull(TAG_MIN_PRICE) ? 0 : object
						.getInt(TAG_MIN_PRICE));
				this.max_price = (object.isNull(TAG_MAX_PRICE) ? 0 : object
						.getInt(TAG_MAX_PRICE));
				this.unique_id = (object.isNull(TAG_UNIQUE_ID) ? null : object
						.getString(TAG_UNIQUE_ID));
				this.view_uid = (object.isNull(TAG_VIEW_UID) ? null : object
						.getString(TAG_VIEW_UID));
				// payment_type alone falls back to -1 rather than 0 when absent, so an absent
				// value can be told apart from a 0 in the payload.
				this.payment_type = (object.isNull(TAG_PAYMENT_TYPE) ? -1
						: object.getInt(TAG_PAYMENT_TYPE));
				this.start_date = (object.isNull(TAG_START_DATE) ? null : object
						.getString(TAG_START_DATE));
				this.end_date = (object.isNull(TAG_END_DATE) ? null : object
						.getString(TAG_END_DATE));
				this.quantity = (object.isNull(TAG_QUANTITY) ? 0 : object
						.getInt(TAG_QUANTITY));
				this.courrier_type = (object.isNull(TAG_COURRIER_TYPE) ? 0
						: object.getInt(TAG_COURRIER_TYPE));
				this.max_use = (object.isNull(TAG_MAX_USE) ? 0 : object
						.getInt(TAG_MAX_USE));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the voucher helper, this appends to the caller's list and returns that same list, so
	 * calling it twice with one list accumulates both arrays. For example, a list already holding
	 * 3 partners plus a 4-element array returns 7 entries.
	 */
	public static ArrayList<Partner> fromJsonPartnerDetailList(
			JSONArray jsonObjects, ArrayList<Partner> partners) {
		// Declared outside the loop but reassigned on each pass, so no state carries between
		// elements.
		Partner partner = null;
		for (int i = 0; i < jsonObjects.length(); i++) {
			try {
				partner = new Partner(jsonObjects.getJSONObject(i),
						TAG_DETAIL_PARTNER_LIST);
				partners.add(partner);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return partners;
	}

	/**
	 * Builds a fresh list, so each call starts empty.
	 */
	public static ArrayList<Partner> fromJsonPartnerVoucherList(
			JSONArray jsonObjects) {
		ArrayList<Partner> partners = new ArrayList<Partner>();
		for (int i = 0; i < jsonObjects.length(); i++) {
			Partner partner = null;
			try {
				partner = new Partner(jsonObjects.getJSONObject(i),
						TAG_DETAIL_PARTNER_VOUCHER);
				partners.add(partner);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return partners;
	}
}
