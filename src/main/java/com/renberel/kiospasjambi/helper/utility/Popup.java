/*
 * Builds a focusable popup from the popup layout, shows it below an anchor view at pixel offsets,
 * fills in its title and message, and returns the window so the caller can dismiss it.
 */
package com.renberel.kiospasjambi.helper.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renberel.kiospasjambi.R;

public class Popup {

    public static PopupWindow showPopup(Activity activity, View viewShowAsDropDown, String title, String message, int offsetX, int offsetY){
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup, activity.findViewById(R.id.popup));
        PopupWindow popupWindow = new PopupWindow(activity);

        popupWindow.setContentView(popupView);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.popup_basic_width));
        // A new 1x1 ARGB_8888 bitmap starts fully transparent, so the window gets a background
        // drawable that draws nothing visible.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));

        // Uses the popup_basic_height dimension when no height has been set, so a zero height is
        // replaced before showing.
        if (popupWindow.getHeight()==0)
            popupWindow.setHeight(activity.getResources().getDimensionPixelSize(R.dimen.popup_basic_height));

        popupWindow.showAsDropDown(viewShowAsDropDown, offsetX, offsetY);

        // Text is set after the popup is shown; the views stay live, so the open popup updates.
        TextView textViewTitle = popupView.findViewById(R.id.popup_title);
        textViewTitle.setText(title);

        TextView textViewMessage = popupView.findViewById(R.id.popup_message);
        textViewMessage.setText(message);
        return popupWindow;
    }
}
