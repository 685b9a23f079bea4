/*
 * Reads a color attribute from the application's own theme as declared in its ApplicationInfo. It
 * makes a context for the app's package, sets that theme on it, and resolves attr. When the theme
 * has no value for attr, the defColorId value itself is returned as the color.
 */
package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeColorResolver {
    public static final ThemeColorResolver INSTANCE = new ThemeColorResolver();

    private ThemeColorResolver() {
    }

    public static int resolveColor(Context context, int attr, int defColorId) {
        Intrinsics.checkNotNullParameter(context, "context");
        String packageName = context.getPackageName();
        // Stays 0 if the package lookup throws, so the caller gets 0 and not defColorId.
        int color = 0;
        try {
            Context packageContext = context.createPackageContext(packageName, 0);
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            Intrinsics.checkNotNullExpressionValue(applicationInfo, "getApplicationInfo(...)");
            packageContext.setTheme(applicationInfo.theme);
            TypedArray attributes = packageContext.getTheme().obtainStyledAttributes(new int[]{attr});
            Intrinsics.checkNotNullExpressionValue(attributes, "obtainStyledAttributes(...)");
            color = attributes.getColor(0, defColorId);
            // Runs only after getColor has read the value, since a recycled TypedArray must not be
            // used.
            attributes.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return color;
    }
}
