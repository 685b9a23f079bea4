/*
 * Checks three UI pieces under Robolectric: the shadow colorizer, which in a dark Material theme
 * composites the elevation overlay onto the theme's surface colour and leaves other colours alone;
 * the Material radio button, whose checked tint comes from the theme; and the square layouts,
 * which measure their height from their width, one of them capped. Each test builds its own
 * context and views, so the tests share no state and need no order.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.core.widget.CompoundButtonCompat;

import app.theme.ThemeColors;
import app.ui.color.ShadowColorizer;
import app.ui.material.MaterialRadioButton;

import com.google.android.material.R;
import com.google.android.material.elevation.ElevationOverlayProvider;

import net.selvabex.afr.utils.views.DynamicSquareLayout;
import net.selvabex.afr.utils.views.DynamicSquareLayout300;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaterialPiecesTest {

    /**
     * Wrapping the application in the given style makes theme attributes such as colorSurface
     * resolve against that theme rather than the application's default one.
     */
    private static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    @Test
    public void surfaceColourIsLightenedAtAnElevationInTheDarkTheme() {
        Context dark = themed(R.style.Theme_MaterialComponents);
        int surface = ThemeColors.getColorAttrOrDefault(dark, R.attr.colorSurface, 0);
        // Eight dp in pixels: at the default 160 dpi the density is 1, so this is 8 px.
        float elevation = 8 * dark.getResources().getDisplayMetrics().density;

        int tinted = new ShadowColorizer(dark).tintIfEligible(surface, elevation);

        assertNotEquals(surface, tinted);
        // The expected colour comes from Material's own ElevationOverlayProvider, so the colorizer
        // must match that library's compositing rather than a fixed number.
        assertEquals(new ElevationOverlayProvider(dark).compositeOverlayIfNeeded(surface, elevation), tinted);
        // Only the theme's surface colour is tinted.
        assertEquals(0xFF336699, new ShadowColorizer(dark).tintIfEligible(0xFF336699, elevation));
    }

    @Test
    public void radioButtonTakesItsTintFromTheTheme() {
        Context light = themed(R.style.Theme_MaterialComponents_Light);
        MaterialRadioButton button = new MaterialRadioButton(light, null);

        button.setUseMaterialThemeColors(true);

        // Asks the tint list for the enabled and checked state together; 0 comes back only if no
        // entry of the list matches.
        int checked = CompoundButtonCompat.getButtonTintList(button).getColorForState(
                new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        assertEquals(ThemeColors.getViewColorAttr(button, R.attr.colorControlActivated), checked);
    }

    @Test
    public void squareLayoutsTakeTheirWidthAsHeight() {
        Context context = RuntimeEnvironment.getApplication();
        int exactly = View.MeasureSpec.EXACTLY;
        DynamicSquareLayout square = new DynamicSquareLayout(context, null);
        // The height spec is an exact 100, yet the expected height is 720: the width spec wins
        // over the height spec.
        square.measure(View.MeasureSpec.makeMeasureSpec(720, exactly), View.MeasureSpec.makeMeasureSpec(100, exactly));
        assertEquals(720, square.getMeasuredHeight());

        // The 300 variant stops at 300 dp (300 px at the default 160 dpi).
        DynamicSquareLayout300 capped = new DynamicSquareLayout300(context, null);
        capped.measure(View.MeasureSpec.makeMeasureSpec(720, exactly), View.MeasureSpec.makeMeasureSpec(100, exactly));
        // With the same 720 px width as above, the height stops at the 300 cap.
        assertEquals(300, capped.getMeasuredHeight());
    }
}
