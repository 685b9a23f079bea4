/*
 * Supplies the Cast framework's options: getCastOptions builds them with the receiver application
 * id read from the app_id string resource, and getAdditionalSessionProviders adds nothing extra.
 */
package net.selvabex.afr;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        CastOptions castOptions = new CastOptions.Builder().setReceiverApplicationId(context.getString(R.string.app_id)).build();
        Intrinsics.checkNotNullExpressionValue(castOptions, "build(...)");
        return castOptions;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // No extra session providers are supplied; the context is only checked for null before
        // returning.
        return null;
    }
}
