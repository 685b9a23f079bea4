/*
 * Tints a surface color for an elevation, but only when the theme enables elevation overlays and
 * the color is the theme's surface color. The context constructor reads these settings and the
 * screen density once. tintIfEligible checks eligibility, and blendColor mixes in the overlay
 * color at a strength from computeAlpha plus a faint accent, then restores the surface's own
 * alpha.
 */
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
    private final int elevationOverlayColor;
    private final int elevationOverlayAccentColor;
    private final int colorSurface;
    private final float density;

    public ShadowColorizer(Context ctx) {
        this(
                MaterialAttributes.resolveBoolean(ctx, R.attr.elevationOverlayEnabled, false),
                ThemeColors.getColorAttrOrDefault(ctx, R.attr.elevationOverlayColor, 0),
                ThemeColors.getColorAttrOrDefault(ctx, net.selvabex.afr.R.attr.elevationOverlayAccentColor, 0),
                ThemeColors.getColorAttrOrDefault(ctx, R.attr.colorSurface, 0),
                ctx.getResources().getDisplayMetrics().density);
    }

    public ShadowColorizer(boolean enabled, int elevationOverlayColor, int elevationOverlayAccentColor,
            int colorSurface, float density) {
        this.enabled = enabled;
        this.elevationOverlayColor = elevationOverlayColor;
        this.elevationOverlayAccentColor = elevationOverlayAccentColor;
        this.colorSurface = colorSurface;
        this.density = density;
    }

    // Alpha applied to the overlay accent color.
    private static final int OVERLAY_ACCENT_ALPHA = (int) Math.round(5.1000000000000005);

    public int tintIfEligible(int surfaceColor, float elevationDp) {
        return (enabled && isThemeSurfaceColor(surfaceColor)) ?
        // Colorize.
                blendColor(surfaceColor, elevationDp) :
                // Else return original color.
                surfaceColor;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Only colors matching the configured one, ignoring alpha, are tinted.
    private boolean isThemeSurfaceColor(int color) {
        // Forcing alpha to 255 lets translucent variants of the surface color match. The stored
        // colorSurface is compared as is, so it matches only if it is opaque.
        return ColorUtils.setAlphaComponent(color, 255) == colorSurface;
    }

    public float computeAlpha(float elevationDp) {
        // A zero or negative density or elevation gives no tint.
        if (density <= 0 || elevationDp <= 0) {
            return 0f;
        }
        final float slope = 4.5f;
        // Example: elevation 2 at density 2 gives ln(2) ≈ 0.693, times 4.5 plus 2 is 5.12, so
        // 0.0512. Reaching the cap of 1 needs a ratio beyond e^21.
        final float alphaFraction = (slope * (float) Math.log1p(elevationDp / density) + 2f) / 100f;
        return Math.min(alphaFraction, 1.0f);
    }

    // Add a blend of the elevation overlay color and overlay accent color.
    // Retains base surface color's alpha.
    public int blendColor(int surfaceColor, float elevationDp) {
        final float alpha = computeAlpha(elevationDp);
        final int surfaceAlpha = Color.alpha(surfaceColor);

        int blend = ThemeColors.blendWithFactor(ColorUtils.setAlphaComponent(surfaceColor, 255), elevationOverlayColor, alpha);
        // The accent layer is skipped when there is no tint or when the accent is 0, the default
        // used when reading the theme.
        if (alpha > 0f && elevationOverlayAccentColor != 0) {
            int accentOverlay = ColorUtils.setAlphaComponent(elevationOverlayAccentColor, OVERLAY_ACCENT_ALPHA);
            blend = ThemeColors.blend(blend, accentOverlay);
        }
        return ColorUtils.setAlphaComponent(blend, surfaceAlpha);
    }
}
