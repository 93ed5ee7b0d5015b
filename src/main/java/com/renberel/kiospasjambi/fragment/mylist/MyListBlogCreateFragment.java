/*
 * Collects a title, a description and up to five cropped images for a new blog entry, then posts
 * them in two stages. Pressing the check menu item runs saveList, which validates the form, checks
 * connectivity and login, and copies the text into the Item shared with the hosting
 * MyListActivity. saveListOnline then creates the entry. If the reply carries a list object, one
 * upload per filled image slot is started, each marked in item.uploadFlag. Each upload reply
 * clears its flag and calls checkCloseDialog, which finishes the activity with RESULT_OK once no
 * flags remain.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
import com.renberel.kiospasjambi.adapter.mylist.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListBlogCreateFragment extends MyListFragment {

	private static final String TAG = "MyListBlogCreateFragment";

	/**
	 * Tags passed to the request queue with the create request and with each image upload.
	 */
	private static final String TAG_CREATE_MY_LIST_BLOG = "create_my_list_blog";
	private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";

	/**
	 * Keys shared by the JSON replies and the POST parameters below.
	 */
	private static final String TAG_LIST = "list";
	private static final String TAG_TITLE = "title";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
	private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
	private static final String TAG_VIEW_UID = "view_uid";
	private static final String TAG_IMAGE_TYPE = "image_type";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_POSITION = "position";

	/**
	 * Bundle key for the scroll view's saved [x, y] offset.
	 */
	private static final String SCROLL_POSITION = "SCROLL_POSITION";

	public static MyListBlogCreateFragment newInstance() {
		return new MyListBlogCreateFragment();
	}

	private ViewHolder viewHolder;
	private ProgressDialog pDialog;
	private PrefManager prefManager;
	/**
	 * Holds only the most recently queued request, because each image upload overwrites it; onStop
	 * sees just that one.
	 */
	private StringRequest strReq;
	/**
	 * Taken from MyListActivity in init and shared with the image adapter; imagesUri and
	 * uploadFlag are indexed by image slot 0 to 4.
	 */
	private Item item;
	private MyListImageAdapter myListImageAdapter;
	/**
	 * Slot that the next crop result is written into, set through setImageIndex.
	 */
	private int imageIndex;
	/**
	 * Lets onCreateView call loadList only for the first view created in this instance; onCreate
	 * and onDestroy set it back to true.
	 */
	private boolean isFirst = true;

	public MyListBlogCreateFragment() {
		// Needed so the system calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirst = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_my_list_blog, container, false);
		viewHolder = new ViewHolder(rootView);
		rootView.setTag(viewHolder);

		// init must run before loadList, because it creates the adapter that loadList attaches.
		init();

		if (isFirst) {
			isFirst = false;
			loadList();
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The preference picks between two menus that hold the same check action with different
		// icon colours.
		if (prefManager.getLayoutColorIcon()) {
			inflater.inflate(R.menu.check_black, menu);
		} else {
			inflater.inflate(R.menu.check, menu);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only crop results are handled; other request codes just reach super.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				// Stores the cropped image in the slot chosen before the crop started. Setting the
				// adapter again makes the pager redraw with the new URI.
				item.imagesUri[imageIndex] = result.getUriContent();
				viewHolder.imagePager.setAdapter(myListImageAdapter);

				// Only slot 0 is required by validateList, so only filling it clears the image
				// error.
				if (imageIndex == 0) {
					viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
				}
			}
			else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				Exception error = result.getError();
				Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is still passed to super whether or not it was the check action.
		if (item.getItemId() == R.id.check) {
			FunctionsGlobal.HideSoftKeyboard(getActivity());
			saveList(item);
		}

		return super.onOptionsItemSelected(item);
	}

	private void init() {
		if (getActivity() instanceof MyListActivity) {
			// If the host is another activity, item stays null and later calls that read it will
			// fail.
			item = ((MyListActivity) getActivity()).getItem();
		}

		prefManager = new PrefManager(getActivity());

		pDialog = new ProgressDialog(getActivity());
		pDialog.setCancelable(false);

		// strReq is passed as it stands at this point, which is null unless a request was queued
		// before init ran.
		myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
		viewHolder.imagePager.setAdapter(myListImageAdapter);

		viewHolder.nameText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Typing in either field clears that field's error, so a message shown by
				// validateList lasts only until the next edit.
				viewHolder.nameLayout.setErrorEnabled(false);
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

			public void onTextChanged(CharSequence s, int start,int before, int count) {}

		});

		viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				viewHolder.descriptionErrorText.setVisibility(View.GONE);
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

			public void onTextChanged(CharSequence s, int start,int before, int count) {}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-attaching the adapter on every resume redraws the pager from the current imagesUri.
		loadList();
	}

	private void loadList() {
		viewHolder.imagePager.setAdapter(myListImageAdapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved as [scrollX, scrollY] so onViewStateRestored can read both values from one array.
		int[] position = new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()};
		outState.putIntArray(SCROLL_POSITION, position);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState == null) {
			return;
		}

		final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
		if (position != null) {
			// Posted to the view's queue so the scroll runs after the restored layout has been
			// measured.
			viewHolder.scrollView.post(new Runnable() {
				public void run() {
					viewHolder.scrollView.scrollTo(position[0], position[1]);
				}
			});
		}
	}

	private void saveList(final MenuItem menuItem) {

		// Disabled first to block a second submit while a request is pending. Each failing branch
		// enables it again, but the success path leaves it disabled until a network callback
		// handles it.
		menuItem.setEnabled(false);

		if (validateList()) {

			if (FunctionsGlobal.isOnline(getActivity())) {

				if (prefManager.isLoggedIn()) {

					String name = viewHolder.nameText.getText().toString();
					String description = viewHolder.descriptionText.getText().toString();

					// The text is copied into the shared item here because getParams in
					// saveListOnline reads item.title and item.content, not the views.
					item.title = name;
					item.content = description;

					saveListOnline(menuItem);

				}
				else {
					Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
					menuItem.setEnabled(true);
				}

			}
			else {
				Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
				menuItem.setEnabled(true);
			}

		}
		else menuItem.setEnabled(true);

	}

	private void saveListOnline(final MenuItem menuItem) {

		// Tag used to cancel the request
		String tag_json_obj = TAG_CREATE_MY_LIST_BLOG;

		// A reply with error false and a list object starts the image stage. A reply with error
		// false and no list finishes at once with RESULT_OK. A reply with error true shows its
		// message and re-enables the check item.
		strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_CREATE_BLOG, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_BLOG, ConstantsTag.TAG_LOG_RESPONSE, response));

				try {

					JSONObject jObj = new JSONObject(response);

					boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

					if (!error) {

						if (!jObj.isNull(TAG_LIST)) {

							JSONObject list = jObj.getJSONObject(TAG_LIST);
							String view_uid = list.getString(TAG_VIEW_UID);
							String title = list.getString(TAG_TITLE);

							// A new five-slot array is built on each successful create. For
							// example, images in slots 0 and 2 give flags [true, false, true,
							// false, false] and two uploads.
							item.uploadFlag = new boolean[5];

							for (int i = 0; i < 5; i++) {
								if (item.imagesUri[i] != null) {
									item.uploadFlag[i] = true;
									saveListImageOnline(menuItem, view_uid, title, i);
								}
								else {
									item.uploadFlag[i] = false;
								}
							}

							// The uploads above have already shown the dialog and set their flags,
							// so this returns without finishing while any upload is pending.
							checkCloseDialog();

						}
						else {
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}

					}
					else {
						String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_BLOG, ConstantsTag.TAG_LOG_ERROR, errorMsg));
						Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

						menuItem.setEnabled(true);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					menuItem.setEnabled(true);
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_BLOG, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
				menuItem.setEnabled(true);
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
				params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
				// Volley calls getParams when it builds the POST body, so the values come from
				// item at send time.
				params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
				params.put(TAG_TITLE, item.title);
				params.put(TAG_CONTENT, item.content);

				// The parent key is sent only when the item has a parent; otherwise it is left out
				// of the body.
				if (item.parent_view_uid != null) {
					params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
				}

				params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);

	}

	/**
	 * Uploads one image slot for the entry created with view_uid, sending its slot index as
	 * position. Success, an error reply, a parse failure and a network error each clear the slot's
	 * flag and call checkCloseDialog. A failed upload therefore still counts as finished, and the
	 * activity closes once every slot has answered.
	 */
	private void saveListImageOnline(final MenuItem menuItem, final String view_uid, final String name, final int position) {
		// Tag used to cancel the request
		String tag_json_obj = TAG_SAVE_MY_LIST_IMAGE;

		pDialog.setMessage(getResources().getString(R.string.upload_image));
		// showDialog skips an already visible dialog, so starting several uploads in a row shows
		// it only once.
		showDialog();

		strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
				try {

					JSONObject jObj = new JSONObject(response);

					boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

					if (error) {

						String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
						Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
						menuItem.setEnabled(true);

					}

					// Runs after both the error and the success branches, since the slot is
					// finished either way.
					item.uploadFlag[position] = false;
					checkCloseDialog();

				}
				catch (JSONException e) {
					e.printStackTrace();
					menuItem.setEnabled(true);
					item.uploadFlag[position] = false;
					checkCloseDialog();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
				Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
				menuItem.setEnabled(true);
				item.uploadFlag[position] = false;
				checkCloseDialog();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {

				// The extension is taken from the URI's path and is also sent as image_type.
				String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.imagesUri[position].getPath())).toString());
				Bitmap bitmap = null;

				try {
					// Decoding uses MediaStore below API 28 and ImageDecoder from API 28 on. The
					// result is then scaled to the configured maximum width and height.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
					}
					else {
						ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), item.imagesUri[position]);
						bitmap = ImageDecoder.decodeBitmap(source);
					}
					bitmap = FunctionsGlobal.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				String image = FunctionsGlobal.getStringImage(bitmap, fileExtension);

				Map<String, String> params = new HashMap<>();
				params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
				params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
				params.put(TAG_TITLE, name);
				params.put(TAG_VIEW_UID, view_uid);
				params.put(TAG_IMAGE, image);
				params.put(TAG_IMAGE_TYPE, fileExtension);
				params.put(TAG_POSITION, String.valueOf(position));
				params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
	}

	/**
	 * Checks all three parts without stopping at the first error, so every message appears at
	 * once. Returns true when the form is valid.
	 */
	private Boolean validateList() {

		Boolean isError = false;

		String emptyFormError = getString(R.string.form_error_empty);
		String minLengthFormError = getString(R.string.form_error_min_length);

		String name = getString(R.string.my_list_form_blog_name);
		int minCharacterName = getResources().getInteger(R.integer.my_list_form_name_min_length);

		// Two checks apply: a length of 0 gives the empty message, and a length from 1 up to the
		// minimum minus one gives the minimum-length message. For example, with a minimum of 5, a
		// 3-character name gets the minimum-length message, formatted with the field label and 5.
		if (viewHolder.nameText.length() == 0) {

			viewHolder.nameLayout.setError(String.format(emptyFormError, name));
			isError = true;

		}
		else if (viewHolder.nameText.length() < minCharacterName) {

			viewHolder.nameLayout.setError(String.format(minLengthFormError, name, minCharacterName));
			isError = true;

		}

		String description = getString(R.string.my_list_form_blog_description);
		int minCharacterDescription = getResources().getInteger(R.integer.my_list_form_blog_description_min_length);

		if (viewHolder.descriptionText.length() == 0) {

			viewHolder.descriptionErrorText.setText(String.format(emptyFormError, description));
			viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
			isError = true;

		}
		else if (viewHolder.descriptionText.length() < minCharacterDescription) {

			viewHolder.descriptionErrorText.setText(String.format(minLengthFormError, description, minCharacterDescription));
			viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
			isError = true;

		}

		// Only the first image slot is required; slots 1 to 4 are optional.
		if (item.imagesUri[0] == null) {

			String imageError = getString(R.string.my_list_form_image);

			viewHolder.imageErrorText.setVisibility(View.VISIBLE);
			viewHolder.imageErrorText.setText(String.format(emptyFormError, imageError));
			isError = true;

		}

		return !isError;
	}

	@Override
	public void onStop() {
		// While the upload dialog is showing, nothing is cancelled here. Otherwise the last
		// request is cancelled, and if no reply has arrived yet the options menu is rebuilt so the
		// check item is inflated again.
		if (strReq != null && !pDialog.isShowing()) {
			if (!strReq.hasHadResponseDelivered()) getActivity().invalidateOptionsMenu();
			strReq.cancel();
		}

		super.onStop();
	}

	/**
	 * Finishes the activity with RESULT_OK once every uploadFlag entry is false. If the dialog is
	 * not showing, it finishes at once without checking the flags.
	 */
	private void checkCloseDialog() {
		if (pDialog.isShowing()) {
			for (int i = 0; i < 5; i++) {
				if (item.uploadFlag[i]) {
					return;
				}
			}

			pDialog.dismiss();
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
		else {
			pDialog.dismiss();
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	private void showDialog() {
		if (!pDialog.isShowing())
			pDialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		isFirst = true;
	}

	/**
	 * Caches the layout's views once per inflation and is also stored as the root view's tag.
	 */
	public static class ViewHolder {

		public final ScrollView scrollView;
		public final ViewPager imagePager;
		public final TextView imageErrorText;
		public final AppCompatEditText nameText;
		public final TextInputLayout nameLayout;
		public final EditText descriptionText;
		public final TextView descriptionErrorText;

		public ViewHolder(View v) {
			scrollView = v.findViewById(R.id.scroll_view);
			imagePager = v.findViewById(R.id.image_pager);
			imageErrorText = v.findViewById(R.id.image_error);
			nameText = v.findViewById(R.id.list_name);
			nameLayout = v.findViewById(R.id.list_name_layout);
			descriptionText = v.findViewById(R.id.list_description);
			descriptionErrorText = v.findViewById(R.id.description_error);
		}

	}

	@Override
	public void setImageIndex(int index) {
		this.imageIndex = index;
	}

}
