/*
 * Resolves theme color attributes into color ints or ColorStateLists and composites colors with
 * ColorUtils. Lookups go through MaterialAttributes.resolve, and resolveTypedValue then loads the
 * referenced color resource or takes the literal data. Nullable and OrDefault variants fall back
 * when an attribute is missing, while the others throw IllegalArgumentException naming the
 * component.
 */
package app.theme;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

public abstract class ThemeColors {
  /**
   * Scales the color's existing alpha by alpha/255 with integer division: existing alpha 200 with
   * argument 128 gives 200*128/255 = 100. An argument of 255 keeps the alpha and 0 clears it.
   */
  public static int withAlpha(int color, int alpha) {
    return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
  }
  
  public static int getColorAttrOrDefault(Context context, int attrResId, int defaultColor) {
    Integer resolved = resolveColorAttr(context, attrResId);
    return (resolved != null) ? resolved.intValue() : defaultColor;
  }
  
  /**
   * The name appears only in the exception message for a missing attribute.
   */
  public static int getColorByName(Context context, int attrResId, String name) {
    return resolveTypedValue(context, resolveTypedValueOrThrow(context, attrResId, name));
  }
  
  public static int getViewColorAttr(View view, int attrResId) {
    return resolveTypedValue(view.getContext(), resolveTypedValueOrThrow(view.getContext(), attrResId, view.getClass().getCanonicalName()));
  }
  
  public static int getViewColorAttrOrDefault(View view, int attrResId, int defaultColor) {
    return getColorAttrOrDefault(view.getContext(), attrResId, defaultColor);
  }
  
  public static Integer resolveColorAttr(Context context, int attrResId) {
    TypedValue outValue = MaterialAttributes.resolve(context, attrResId);
    if (outValue == null)
      return null;
    return Integer.valueOf(resolveTypedValue(context, outValue));
  }
  
  public static ColorStateList resolveColorStateList(Context context, int attrResId) {
    TypedValue outValue = MaterialAttributes.resolve(context, attrResId);
    if (outValue == null)
      return null;
    // A color resource reference wins and may give a stateful list. A literal color becomes a
    // one-color list, while a literal 0 counts as absent and gives null.
    int i = outValue.resourceId;
    if (i != 0)
      return ContextCompat.getColorStateList(context, i); 
    i = outValue.data;
    if (i != 0)
      return ColorStateList.valueOf(i); 
    return null;
  }
  
  /**
   * Fully transparent black (0) is never light. Otherwise luminance above 0.5 counts as light, so
   * white gives true and 0xFF808080, about 0.22, gives false.
   */
  public static boolean isLightColor(int color) {
    return (color != 0 && ColorUtils.calculateLuminance(color) > 0.5D);
  }
  
  /**
   * overlayColor is drawn over backgroundColor, so an opaque overlayColor returns overlayColor
   * unchanged.
   */
  public static int blend(int backgroundColor, int overlayColor) {
    return ColorUtils.compositeColors(overlayColor, backgroundColor);
  }
  
  /**
   * Multiplies the second color's alpha by factor and rounds before compositing: an opaque second
   * color at 0.5 gets alpha 128, and factor 0 returns an opaque first color unchanged.
   */
  public static int blendWithFactor(int firstColor, int secondColor, float factor) {
    return blend(firstColor, ColorUtils.setAlphaComponent(secondColor, Math.round(Color.alpha(secondColor) * factor)));
  }
  
  public static int blendViewColors(View view, int firstAttrResId, int secondAttrResId, float factor) {
    return blendWithFactor(getViewColorAttr(view, firstAttrResId), getViewColorAttr(view, secondAttrResId), factor);
  }
  
  /**
   * Material 1.4.0 has no MaterialAttributes.resolveTypedValueOrThrow: the theme's value of the
   * attribute, or an IllegalArgumentException naming the component that needs it.
   */
  private static TypedValue resolveTypedValueOrThrow(Context context, int attrResId, String component) {
    TypedValue outValue = MaterialAttributes.resolve(context, attrResId);
    if (outValue == null) {
      throw new IllegalArgumentException(String.format(
          "%s requires a value for the %s attribute to be set in your app theme.",
          component, context.getResources().getResourceName(attrResId)));
    }
    return outValue;
  }

  /**
   * A nonzero resourceId means the value references a color resource, which is loaded; otherwise
   * data holds the literal color.
   */
  private static int resolveTypedValue(Context context, TypedValue outValue) {
    int resourceId = outValue.resourceId;
    return (resourceId != 0) ? ContextCompat.getColor(context, resourceId) : outValue.data;
  }
}
