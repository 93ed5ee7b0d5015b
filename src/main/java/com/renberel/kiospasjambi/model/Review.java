/*
 * Parses review JSON into Review objects holding a photo, name, comment, rating and up to five
 * image strings. fromItemView and fromItemReview each walk an array with their own selector. Both
 * constructor branches read the same keys in the same way, so the two helpers produce equivalent
 * results.
 */
package com.renberel.kiospasjambi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review {
	private static final String TAG_PHOTO = "photo";
	private static final String TAG_NAME = "name";
	private static final String TAG_COMMENT = "comment";
	private static final String TAG_RATING = "rating";
	/**
	 * Keys scanned in order to fill imagesView. N_IMAGES must not exceed this array's length, or
	 * the loop throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] TAG_IMAGES = { "image", "image2", "image3",
			"image4", "image5" };
	public static final int FROM_ITEM_VIEW = 0;
	public static final int FROM_ITEM_REVIEW = 1;
	public static final int N_IMAGES = 5;
	/**
	 * Holds only the image keys that are present, compacted. For example, with image and image3
	 * set, it has size 2 and image3 sits at index 1.
	 */
	public ArrayList<String> imagesView;
	public String photo;
	public String name;
	public String comment;
	public int rating;

	public Review(JSONObject object, int from) {
		switch (from) {
		case FROM_ITEM_VIEW:
			try {
				// photo and name are required. If either is absent, the getter throws before
				// imagesView is created, so imagesView stays null and comment and rating keep
				// their defaults.
				this.photo = object.getString(TAG_PHOTO);
				this.name = object.getString(TAG_NAME);
				this.comment = (object.isNull(TAG_COMMENT) ? null : object
						.getString(TAG_COMMENT));
				this.rating = (object.isNull(TAG_RATING) ? 0 : object
						.getInt(TAG_RATING));
				imagesView = new ArrayList<String>();
				for (int i = 0; i < N_IMAGES; i++) {
					if (!object.isNull(TAG_IMAGES[i])) {
						imagesView.add(object.getString(TAG_IMAGES[i]));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Same parse as FROM_ITEM_VIEW. Any other from value leaves every field, including
		// imagesView, at its default.
		case FROM_ITEM_REVIEW:
			try {
				this.photo = object.getString(TAG_PHOTO);
				this.name = object.getString(TAG_NAME);
				this.comment = (object.isNull(TAG_COMMENT) ? null : object
						.getString(TAG_COMMENT));
				this.rating = (object.isNull(TAG_RATING) ? 0 : object
						.getInt(TAG_RATING));
				imagesView = new ArrayList<String>();
				for (int i = 0; i < N_IMAGES; i++) {
					if (!object.isNull(TAG_IMAGES[i])) {
						imagesView.add(object.getString(TAG_IMAGES[i]));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	public static ArrayList<Review> fromItemView(JSONArray jsonObjects) {
		ArrayList<Review> reviews = new ArrayList<Review>();
		for (int i = 0; i < jsonObjects.length(); i++) {
			Review review = null;
			try {
				review = new Review(jsonObjects.getJSONObject(i), FROM_ITEM_VIEW);
				reviews.add(review);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return reviews;
	}

	public static ArrayList<Review> fromItemReview(JSONArray jsonObjects) {
		ArrayList<Review> reviews = new ArrayList<Review>();
		for (int i = 0; i < jsonObjects.length(); i++) {
			Review review = null;
			try {
				review = new Review(jsonObjects.getJSONObject(i), FROM_ITEM_REVIEW);
				reviews.add(review);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return reviews;
	}
}
