package app.ui.color;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.graphics.Color;

import app.theme.ThemeColors;

import androidx.core.graphics.ColorUtils;

/**
 * Tints surface colors according to their elevation.
 */
public class ShadowColorizer {
    private final boolean enabled;
    private final int shadowColor;
    private final int overlayColor;
    private final int shadowAlpha;
    private final float density;

    public ShadowColorizer(Context ctx) {
        this(
                MaterialAttributes.resolveBoolean(ctx, R.attr.elevationOverlayEnabled, false),
                ThemeColors.getColorAttrOrDefault(ctx, R.attr.elevationOverlayColor, 0),
                ThemeColors.getColorAttrOrDefault(ctx, net.selvabex.afr.R.attr.elevationOverlayAccentColor, 0),
                ThemeColors.getColorAttrOrDefault(ctx, R.attr.colorSurface, 0),
                ctx.getResources().getDisplayMetrics().density);
    }

    public ShadowColorizer(boolean enabled, int shadowColor, int overlayColor, int shadowAlpha,
            float density) {
        this.enabled = enabled;
        this.shadowColor = shadowColor;
        this.overlayColor = overlayColor;
        this.shadowAlpha = shadowAlpha;
        this.density = density;
    }

    // Alpha applied to the overlay color.
    private static final int ELEVATION_LEVEL = (int) Math.round(5.1000000000000005);

    public int tintIfEligible(int surfaceColor, float elevationDp) {
        return (enabled && hasShadowAlpha(surfaceColor)) ?
        // Colorize.
                blendColor(surfaceColor, elevationDp) :
                // Else return original color.
                surfaceColor;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Only colors matching the configured one, ignoring alpha, are tinted.
    private boolean hasShadowAlpha(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == shadowAlpha;
    }

    public float computeAlpha(float elevationDp) {
        // Zero or negative density or elevation gives no tint, which also avoids dividing by zero
        // density.
        if (density <= 0 || elevationDp <= 0) {
            return 0f;
        }
        final float slope = 4.5f;
        // Example: elevation equal to density gives (4.5 × ln 2 + 2) / 100 ≈ 0.051. Any positive
        // elevation starts near 0.02.
        final float overlay_pct = (slope * (float) Math.log1p(elevationDp / density) + 2f) / 100f;
        return Math.min(overlay_pct, 1.0f);
    }

    // Add a blend of the shadow color and overlay color.
    // Retains base surface color's alpha.
    public int blendColor(int surfaceColor, float elevationDp) {
        final float alpha = computeAlpha(elevationDp);
        final int surfaceAlpha = Color.alpha(surfaceColor);

        // The surface is made opaque before blending so its own alpha does not skew the mix. Its
        // alpha is put back at the end.
        int blend = ThemeColors.blendWithFactor(ColorUtils.setAlphaComponent(surfaceColor, 255), shadowColor, alpha);
        // An overlay color of 0, the default when the attribute is missing, skips the overlay.
        if (alpha > 0f && overlayColor != 0) {
            int opaque_overlay = ColorUtils.setAlphaComponent(overlayColor, ELEVATION_LEVEL);
            blend = ThemeColors.blend(blend, opaque_overlay);
        }
        return ColorUtils.setAlphaComponent(blend, surfaceAlpha);
    }
}
