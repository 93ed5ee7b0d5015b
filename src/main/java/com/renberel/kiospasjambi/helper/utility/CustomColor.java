/*
 * Applies the user-chosen theme colours to views at runtime. Two colours are read from PrefManager
 * on every call, with nothing cached, so a changed preference shows on the next call. The primary
 * colour is either a stored custom int, used when the custom flag is 1, or a colour resource
 * picked by a stored AppColorTabEnum position; the font colour is stored directly. The change*
 * methods fill GradientDrawables, tinted vector drawables or ColorStateLists with one of these
 * colours and set them on the view, and most primary-background setters also switch text to the
 * font colour so the two act as a pair. darkenColor and lighten are plain ARGB channel arithmetic
 * that does not read preferences.
 */
package com.renberel.kiospasjambi.helper.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.PrefManager;

public class CustomColor {
    /**
     * Scales red, green and blue by 0.8 with rounding and keeps alpha, e.g. a red of 100 becomes
     * 80 and 255 becomes 204; the min(…, 255) clamps are never reached because the factor is below
     * 1.
     */
    public static int darkenColor(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        float darkenFactor = 0.8f; // Adjust this value to make the color darker
        red = Math.round(red * darkenFactor);
        green = Math.round(green * darkenFactor);
        blue = Math.round(blue * darkenFactor);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Raises each RGB channel by its own value times fraction and keeps alpha. For example, with
     * fraction 0.5 a channel of 100 becomes 150 and 200 becomes 255 (300 capped); a channel of 0
     * stays 0, so black is unchanged.
     */
    public static int lighten(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = lightenColor(red, fraction);
        green = lightenColor(green, fraction);
        blue = lightenColor(blue, fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    private static int lightenColor(int color, double fraction) {
        // The cast truncates rather than rounds, so 101 with fraction 0.5 gives 151, not 152.
        return (int) Math.min(color + (color * fraction), 255);
    }

    /**
     * A new PrefManager is built per call, so the result always reflects the current stored
     * values.
     */
    public static int getColorByPref(Context context) {
        PrefManager prefManager = new PrefManager(context);
        int colorTabPosition = prefManager.getLayoutColor();
        int isCustomColor = prefManager.getLayoutColorCustomFlag();
        int colorCustom = prefManager.getLayoutColorCustom();
        // Only a flag of exactly 1 selects the custom int; any other value falls through to the
        // enum position.
        if (isCustomColor == 1){
            return colorCustom;
        }else{
            // The stored position is used as an index into values(), so it must lie in
            // 0..values().length-1 or the array access throws.
            TabEnum.AppColorTabEnum appColorTabEnum = TabEnum.AppColorTabEnum.values()[colorTabPosition];
            return ContextCompat.getColor(context, appColorTabEnum.getColorId());
        }
    }

    public static int getColorFontByPref(Context context) {
        PrefManager prefManager = new PrefManager(context);
        return prefManager.getLayoutColorFont();
    }


    public static void changeBackgroundColor(Context context, View view) {
        int color = getColorByPref(context);
        view.setBackgroundColor(color);
        // Button and CheckBox both extend TextView, so the cast succeeds for each branch of the
        // test; text is set to the font colour paired with the primary fill.
        if(view instanceof TextView || view instanceof Button || view instanceof CheckBox){
            CustomColor.changeTextColorFont(context, (TextView)view);
        }
    }

    public static void changeBackgroundColorCustomCircle(Context context, View view, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(getColorByPref(context));
        // setCornerRadius takes pixels, so the caller's radius is not scaled by screen density.
        gradientDrawable.setCornerRadius(radius);
        view.setBackground(gradientDrawable);
        if(view instanceof TextView || view instanceof Button || view instanceof CheckBox){
            CustomColor.changeTextColorFont(context, (TextView)view);
        }
    }

    public static void changeBackgroundColorOval(Context context, View view){
        GradientDrawable gradientDrawable = new GradientDrawable();
        // An oval fills the view's bounds, so it is a circle only when the view is square.
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(getColorByPref(context));
        view.setBackground(gradientDrawable);
        if(view instanceof TextView || view instanceof Button|| view instanceof CheckBox){
            CustomColor.changeTextColorFont(context, (TextView)view);
        }
    }

    /**
     * Uses the font colour as the fill and leaves the text colour alone, the reverse pairing of
     * changeBackgroundColorOval.
     */
    public static void changeBackgroundColorOvalSecondary(Context context, View view){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(getColorFontByPref(context));
        view.setBackground(gradientDrawable);
    }

    public static void changeIconColorCustom(Context context, ImageView pictureResource, int resId){
        // If the resource cannot be built as a vector or tinted, the exception is swallowed and
        // the ImageView keeps its previous drawable.
        try {
            Resources resources = context.getResources();
            Drawable drawable = VectorDrawableCompat.create(resources, resId, null);
            DrawableCompat.setTint(drawable,getColorFontByPref(context));
            pictureResource.setImageDrawable(drawable);
        }
        catch (Exception e) {

        }
    }

    public static void changeIconColorPrimaryCustom(Context context, ImageView pictureResource, int resId){
        try {
            Resources resources = context.getResources();
            Drawable drawable = VectorDrawableCompat.create(resources, resId, null);
            DrawableCompat.setTint(drawable, getColorByPref(context));
            pictureResource.setImageDrawable(drawable);
        }
        catch (Exception e) {

        }
        // This runs after the try block, so the font-colour background is applied even when
        // tinting failed, giving a primary-tinted icon on a font-colour backing.
        PrefManager prefManager = new PrefManager(context);
        if(prefManager.getLayoutColorIcon()){
            changeBackgroundColorFont(context, pictureResource);
        }
    }

    /**
     * Uses the tinted vector drawable as the view background rather than an image; failures leave
     * the background untouched.
     */
    public static void changeBackgroundColorPrimaryCustom(Context context, View view, int resId) {
        try {
            Resources resources = context.getResources();
            Drawable drawable = VectorDrawableCompat.create(resources, resId, null);
            DrawableCompat.setTint(drawable, getColorByPref(context));
            view.setBackground(drawable);
        } catch (Exception ignore) {
        }
    }

    public static void changeBackgroundColorSemiCircle(Context context, View view){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(getColorByPref(context));
        // Fixed 15 px corners, unlike changeBackgroundColorCustomCircle which takes the radius
        // from the caller.
        gradientDrawable.setCornerRadius(15);
        view.setBackground(gradientDrawable);
        if(view instanceof TextView || view instanceof Button|| view instanceof CheckBox){
            CustomColor.changeTextColorFont(context, (TextView)view);
        }
    }

    public static void changeBackgroundColorOutlineCircle(Context context, View view){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.WHITE);
        // A 100 px radius makes the short ends fully round for views up to 200 px tall; the fill
        // is always white and only the 2 px stroke and the text use theme colours.
        gradientDrawable.setCornerRadius(100);
        gradientDrawable.setStroke(2,getColorByPref(context));
        view.setBackground(gradientDrawable);
        if(view instanceof TextView || view instanceof Button|| view instanceof CheckBox){
            CustomColor.changeTextColorFont(context, (TextView)view);
        }
    }

    public static void changeBackgroundColorLabel(Context context, CheckBox view){
        PrefManager prefManager = new PrefManager(context);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // This tests the stored custom colour value itself, not the custom flag that
        // getColorByPref checks, so the style can switch even when the flag is 0; -1 is also the
        // int value of Color.WHITE.
        if(prefManager.getLayoutColorCustom() != -1){
            gradientDrawable.setColor(Color.WHITE);
            gradientDrawable.setStroke(2, getColorByPref(context));
        }else{
            // When the custom value is -1, both fill and stroke are black, and the text falls back
            // to the font colour below.
            gradientDrawable.setColor(ContextCompat.getColor(context, R.color.colorBlack));
            gradientDrawable.setStroke(2,ContextCompat.getColor(context, R.color.colorBlack));
        }

        gradientDrawable.setCornerRadius(100);
        view.setBackground(gradientDrawable);

        // The same preference is read a second time, so the text branch always matches the fill
        // branch chosen above.
        if(prefManager.getLayoutColorCustom() != -1){
            view.setTextColor(getColorByPref(context));
        }else{
            CustomColor.changeTextColorFont(context, view);
        }
    }

    public static void changeBackgroundColorSilverLabel(Context context, CheckBox view){
        PrefManager prefManager = new PrefManager(context);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(100);
        // Same -1 test as changeBackgroundColorLabel, but this variant uses fixed resource colours
        // (text label grey, or soft silver with a black stroke) instead of the primary colour.
        if(prefManager.getLayoutColorCustom() != -1){
            gradientDrawable.setColor(Color.WHITE);
            gradientDrawable.setStroke(2,ContextCompat.getColor(context, R.color.colorTextLabel));
        }else{
            gradientDrawable.setColor(ContextCompat.getColor(context, R.color.colorSoftSilver));
            gradientDrawable.setStroke(2,ContextCompat.getColor(context, R.color.colorBlack));
        }

        view.setBackground(gradientDrawable);

        if(prefManager.getLayoutColorCustom() != -1){
            view.setTextColor(ContextCompat.getColor(context, R.color.colorTextLabel));
        }else{
            CustomColor.changeTextColorFont(context, view);
        }
    }

    /**
     * Same white pill-style outline as changeBackgroundColorOutlineCircle, but the corner radius
     * comes from the caller.
     */
    public static void changeBackgroundColorCustomOutlineCircle(Context context, View view, int radius){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke(2,getColorByPref(context));
        view.setBackground(gradientDrawable);
        if(view instanceof TextView || view instanceof Button|| view instanceof CheckBox){
            CustomColor.changeTextColorFont(context, (TextView)view);
        }
    }

    public static void changeBackgroundColorLeftTopBottomCircle(Context context, View view){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(getColorByPref(context));
        // The eight values are x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so this rounds only the left-hand corners by 15 px.
        gradientDrawable.setCornerRadii(new float[]{15,15,0,0,
                0, 0, 15,15});
        view.setBackground(gradientDrawable);
        if(view instanceof TextView || view instanceof Button|| view instanceof CheckBox){
            CustomColor.changeTextColorFont(context, (TextView)view);
        }
    }

    public static void changeBackgroundColorRightTopBottomCircle(Context context, View view){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(getColorByPref(context));
        // By the same pair order, only the top-right and bottom-right corners are rounded.
        gradientDrawable.setCornerRadii(new float[]{0,0,15,15,
                15, 15, 0,0});
        view.setBackground(gradientDrawable);
        if(view instanceof TextView || view instanceof Button|| view instanceof CheckBox){
            CustomColor.changeTextColorFont(context, (TextView)view);
        }
    }

    public static void changeBackgroundColorTopCircle(Context context, View view){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(getColorByPref(context));
        // Only the top-left and top-right corners are rounded, leaving a flat bottom edge.
        gradientDrawable.setCornerRadii(new float[]{15,15,15,15,
                0, 0, 0,0});
        view.setBackground(gradientDrawable);
        if(view instanceof TextView || view instanceof Button|| view instanceof CheckBox){
            CustomColor.changeTextColorFont(context, (TextView)view);
        }
    }

    public static void changeBackgroundTintColor(Context context, View view){
        ColorStateList defaultColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled}, // Enabled state
                },
                new int[]{
                        getColorByPref(context),
                }
        );
        // invalidate() asks the view to redraw so the new tint shows without waiting for another
        // layout pass.
        view.setBackgroundTintList(defaultColorStateList);
        view.invalidate();
    }

    /**
     * Colours the text with the primary colour; when the icon-colour preference is on, the
     * background gets the font colour, swapping the usual pairing.
     */
    public static void changeTextColor(Context context, TextView view){
        view.setTextColor(getColorByPref(context));
        PrefManager prefManager = new PrefManager(context);
        if(prefManager.getLayoutColorIcon()){
            changeBackgroundColorFont(context, view);
        }
    }

    public static void changeButtonTintColor(Context context, CompoundButton view){
        // A ColorStateList returns the colour of the first spec that matches, and a negated
        // attribute means "state absent", so a disabled button is black and an enabled one gets
        // the primary colour.
        ColorStateList defaultColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // Disabled state
                        new int[]{android.R.attr.state_enabled}, // Enabled state
                },
                new int[]{
                        Color.BLACK, // Color for the disabled state
                        getColorByPref(context), // Color for the enabled state
                }
        );

        view.setButtonTintList(defaultColorStateList);
        view.invalidate();
    }

    public static void changeBackgroundSelectorColor(Context context, View view) {
        view.setBackground(FunctionsGlobal.makeSelector(getColorByPref(context), ContextCompat.getColor(context, R.color.selector_default)));
    }

    /**
     * Sets only the flat background to the font colour; unlike changeBackgroundColor it does not
     * change any text colour.
     */
    public static void changeBackgroundColorFont(Context context, View view){
        int color = getColorFontByPref(context);
        view.setBackgroundColor(color);
    }

    /**
     * Rounded-corner counterpart of changeBackgroundColorFont, with the radius in pixels.
     */
    public static void changeBackgroundColorFontCustom(Context context, View view, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(getColorFontByPref(context));
        gradientDrawable.setCornerRadius(radius);
        view.setBackground(gradientDrawable);
    }

    /**
     * Font-colour twin of changeBackgroundTintColor, with a single enabled-state entry.
     */
    public static void changeBackgroundTintColorFont(Context context, View view){
        ColorStateList defaultColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled}, // Enabled state
                },
                new int[]{
                        getColorFontByPref(context),
                }
        );
        view.setBackgroundTintList(defaultColorStateList);
        view.invalidate();
    }

    /**
     * Called by most primary-background setters above to keep text in the font colour; on its own
     * it leaves the background unchanged.
     */
    public static void changeTextColorFont(Context context, TextView view){
        view.setTextColor(getColorFontByPref(context));
    }

    public static void changeButtonTintColorFont(Context context, CompoundButton view){
        // Same order rule as changeButtonTintColor: the disabled spec comes first and gives black,
        // and the enabled state gets the font colour.
        ColorStateList defaultColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // Disabled state
                        new int[]{android.R.attr.state_enabled}, // Enabled state
                },
                new int[]{
                        Color.BLACK, // Color for the disabled state
                        getColorFontByPref(context), // Color for the enabled state
                }
        );
        view.setButtonTintList(defaultColorStateList);
        view.invalidate();
    }
}
