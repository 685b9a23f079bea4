/*
 * Radio button that wraps its context in a Material theme overlay and can tint its button from
 * theme colors. The constructor applies any buttonTint attribute and records the
 * useMaterialThemeColors flag. The theme-based tint is applied once the view is attached, and only
 * if no tint is set by then. setUseMaterialThemeColors switches between the cached theme tint and
 * no tint at all.
 */
package app.ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import app.theme.ThemeColors;

public class MaterialRadioButton extends AppCompatRadioButton {
  /**
   * The default style is used both to wrap the context and to resolve the styled attributes, so
   * both steps see the same defaults.
   */
  private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

  /**
   * A negative attribute means that state is absent. ColorStateList picks the first row that
   * matches, so the row order must match the colors array.
   */
  private static final int[][] stateSpecs =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
      };

  private ColorStateList tintList;
  private boolean useMaterialThemeColors;

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.radioButtonStyle);
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built once and cached. Theme colors read here are not refreshed if the theme changes later.
    if (tintList == null) {

      int colorControlActivated = ThemeColors.getViewColorAttr(this, R.attr.colorControlActivated);

      int colorControlNormal = ThemeColors.getViewColorAttr(this, R.attr.colorControlNormal);

      int colorSurface = ThemeColors.getViewColorAttr(this, R.attr.colorSurface);

      // One color per entry of stateSpecs, blended over the surface color.
      int[] colors =
          new int[] {
            ThemeColors.blendWithFactor(colorSurface, colorControlActivated, 1f),
            ThemeColors.blendWithFactor(colorSurface, colorControlNormal, .54f),
            ThemeColors.blendWithFactor(colorSurface, colorControlNormal, .38f),
            ThemeColors.blendWithFactor(colorSurface, colorControlNormal, .38f),
          };

      // Row i of stateSpecs gets colors[i]. Enabled and checked uses the activated color at full
      // strength, enabled and unchecked uses the normal color at 0.54, and both disabled rows use
      // the normal color at 0.38.
      tintList = new ColorStateList(stateSpecs, colors);
    }
    return tintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // This only applies the theme tint when no tint exists yet, so a buttonTint set in XML by the
    // constructor is kept.
    if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      this.setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, this.getMaterialThemeColorsTintList());
    } else {
      // Passing false clears every tint, including one that came from XML.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

  public MaterialRadioButton(
      Context context, AttributeSet attrs, int defStyleAttr) {
    super(
        MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes),
        attrs,
        defStyleAttr);

    // getContext returns the overlay-wrapped context passed to super, so attributes resolve
    // against the overlay theme.
    Context themedContext = this.getContext();
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            themedContext,
            attrs,
            R.styleable.MaterialRadioButton,
            defStyleAttr,
            defStyleRes);

    int buttonTintIndex = R.styleable.MaterialRadioButton_buttonTint;
    if (a.hasValue(buttonTintIndex)) {
      CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, a, buttonTintIndex));
    }

    // Only the flag is stored here. The tint itself is applied in onAttachedToWindow.
    this.useMaterialThemeColors = a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);

    // The TypedArray is recycled only after both attributes are read, and must not be used
    // afterwards.
    a.recycle();
  }
}
