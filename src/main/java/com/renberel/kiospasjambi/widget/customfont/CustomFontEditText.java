/*
 * An EditText whose keyboard focus navigation skips disabled views, plus the same
 * style-to-font-file mapping used by the other widgets in this package.
 */
package com.renberel.kiospasjambi.widget.customfont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class CustomFontEditText extends EditText {
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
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

    private void applyCustomFont(Context context, AttributeSet attrs){
    }

    /**
     * When the view found in the requested direction is disabled, the search restarts from that
     * view in the same direction, repeating until it finds an enabled view or runs out. For
     * example, with A then B (disabled) then C going down, searching down from A returns C. A null
     * result ends the chain.
     */
    @Override
    public View focusSearch(int direction) {
        View v = super.focusSearch(direction);
        if (v==null) {
            return null;
        }
        if (v.isEnabled()) {
            return v;
        }
        return v.focusSearch(direction);
    }
}
