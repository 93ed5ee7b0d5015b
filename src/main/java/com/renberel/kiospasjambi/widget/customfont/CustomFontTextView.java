/*
 * A TextView whose every constructor first lets TextView set itself up and then passes the
 * context, plus the attributes when given, to applyCustomFont. selectTypeface picks a font from
 * FontCache by the text style constant. Bold, italic and bold italic each have their own file, and
 * any other value gets the regular file.
 */
package com.renberel.kiospasjambi.widget.customfont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public CustomFontTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        switch (textStyle) {
            case Typeface.BOLD: // bold
                return FontCache.get("CustomFont-Bold.ttf", context);

            case Typeface.ITALIC: // italic
                return FontCache.get("CustomFont-Italic.ttf", context);

            // BOLD_ITALIC is its own constant, the combination of BOLD and ITALIC, so it matches
            // only this case and not the bold or italic one.
            case Typeface.BOLD_ITALIC: // bold italic
                return FontCache.get("CustomFont-BoldItalic.ttf", context);
            default:
                return FontCache.get("CustomFont-Regular.ttf", context);
        }
    }

    private void applyCustomFont(Context context, AttributeSet attrs){
    }

    private void applyCustomFont(Context context){
    }
}
