package app.color;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Theme colors used by UI components.
 */
public class ThemeColors {

    /**
     * Scales the color's existing alpha instead of replacing it. Alpha 128 with alpha 255 stays
     * 128; with 128 it gives 64, because integer division truncates 64.25.
     */
    public static int withAlpha(int color, int alpha) {
        int alphaBytes = (Color.alpha(color) * alpha) / 255;
        return ColorUtils.setAlphaComponent(color, alphaBytes);
    }

    /** 
     * Returns the color from the current theme designated by the theme attribute,
     * or default color.
     */
    public static int getThemeColor(Context context, int resID, int defaultColor) {
        // resolve returns null when the theme lacks the attribute, and that is the only case that
        // selects the default.
        TypedValue attr = MaterialAttributes.resolve(context, resID);
        if (attr != null) {
            int color = resolveColor(context, attr);
            return color;
        }
        return defaultColor;
    }

    /**
     * Returns the color from the current theme designated by the theme attribute;
     * the string is used in the error raised when the attribute cannot be resolved.
     */
    public static int getColorByName(Context context, int resID, String colorName) {
        TypedValue attr = MaterialAttributes.resolveTypedValueOrThrow(context, resID, colorName);
        return resolveColor(context, attr);
    }

    /** Returns the color from the view's current theme. */
    public static int getViewColor(View view, int resID) {
        TypedValue attr = MaterialAttributes.resolveTypedValueOrThrow(view, resID);
        return resolveColor(view.getContext(), attr);
    }

    /** 
     * Returns the color from view's current theme designated by the theme attribute,
     * or default color.
     */
    public static int getViewColorOr(View view, int attributeID, int defaultColor) {
        return getThemeColor(view.getContext(), attributeID, defaultColor);
    }

    /**
     * Returns the color state list from the current theme designated by the theme attribute,
     * or default color list.
     */
    public static ColorStateList getThemeColorStateList(Context context, int attributeID, ColorStateList defaultColorList) {
        TypedValue attr = MaterialAttributes.resolve(context, attributeID);
        ColorStateList colorList = null;
        if (attr != null) {
            colorList = resolveColorStateList(context, attr);
        }
        // A resolved attribute whose list comes back null also falls back to the default list.
        return colorList != null ? colorList : defaultColorList;
    }

    /**
     * Returns true if the given color is non-zero and its luminance is above 0.5. Otherwise, false.
     */
    public static boolean isLight(int color) {
        // The threshold is strict, so a luminance of exactly 0.5 counts as dark.
        return color != 0 && ColorUtils.calculateLuminance(color) > .5;
    }

    /**
     * Composites overlay over background.
     */
    public static int blend(int background, int overlay) {
        // compositeColors takes the foreground first, so the arguments are swapped relative to
        // this method's order.
        return ColorUtils.compositeColors(overlay, background);
    }

    /**
     * Composites overlay, with its alpha scaled by factor, over background.
     */
    public static int blendAlpha(int background, int overlay, float factor) {
        // factor multiplies the overlay's own alpha, so alpha 200 with factor 0.5 becomes 100. The
        // product must stay within 0..255, or setAlphaComponent rejects it.
        int alphaBytes = Math.round(Color.alpha(overlay) * factor);
        int newColor = ColorUtils.setAlphaComponent(overlay, alphaBytes);
        return blend(background, newColor);
    }

    /**
     * Composites the color attribute over the background attribute.
     */
    public static int blendViewColors(View view, int bgAttr, int colorAttr, float factor) {
        int background = getViewColor(view, bgAttr);
        int color = getViewColor(view, colorAttr);
        return blendAlpha(background, color, factor);
    }

    // private helper to return color from TypedValue
    private static int resolveColor(Context context, TypedValue attr) {
        // A resource reference is looked up through the context. Otherwise data already holds the
        // inline ARGB value.
        if (attr.resourceId != 0) {
            return ContextCompat.getColor(context, attr.resourceId);
        }
        return attr.data;
    }

    // private helper to return color state list from TypedValue
    private static ColorStateList resolveColorStateList(Context context, TypedValue attr) {
        if (attr.resourceId != 0) {
            return ContextCompat.getColorStateList(context, attr.resourceId);
        }
        // An inline color becomes a list with that one color for every state.
        return ColorStateList.valueOf(attr.data);
    }

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private ThemeColors(){}
}
