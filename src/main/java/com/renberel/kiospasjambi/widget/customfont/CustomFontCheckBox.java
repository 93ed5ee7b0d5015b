/*
 * A CheckBox that tints its box with one colour while unchecked and another while checked. It uses
 * a ColorStateList applied through CompoundButtonCompat. It also carries the same
 * style-to-font-file mapping as the other widgets in this package.
 */
package com.renberel.kiospasjambi.widget.customfont;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.core.widget.CompoundButtonCompat;

public class CustomFontCheckBox extends CheckBox {
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    /**
     * This context-only constructor goes to the one-argument overload, so the tint is set only by
     * the constructors that receive an AttributeSet.
     */
    public CustomFontCheckBox(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        switch (textStyle) {
            case Typeface.BOLD: // bold
                return FontCache.get("CustomFont-Bold.ttf", context);

            case Typeface.ITALIC: // italic
                return FontCache.get("CustomFont-Italic.ttf", context);

            case Typeface.BOLD_ITALIC: // bold italic
                return FontCache.get("CustomFont-BoldItalic.ttf", context);
            default:
                return FontCache.get("CustomFont-Regular.ttf", context);
        }
    }

    /**
     * A ColorStateList uses the first state set that matches. A negative attribute id means "this
     * state is absent", so an unchecked box takes the first colour and a checked box takes the
     * second.
     */
    private void applyCustomFont(Context context, AttributeSet attrs){
        ColorStateList colorStateList = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_checked},  // unchecked
                new int[]{android.R.attr.state_checked},   // checked
            },
            new int[]{
                Color.parseColor("#EEEEEE"),
                Color.parseColor("#424242")
            }
        );
        // CompoundButtonCompat applies the button tint on platform levels where CheckBox has no
        // setButtonTintList of its own.
        CompoundButtonCompat.setButtonTintList(this, colorStateList);
    }

    private void applyCustomFont(Context context){
    }
}
