/*
 * Immutable value holding a consent record's id, token and opt-in flag, with a JSON form for
 * serialization. The Kotlin null checks reject a null id or token at construction, so the getters
 * and toJSONObject can rely on non-null values.
 */
package app.consent;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConsentState {
    private final @NonNull String id;
    private final @NonNull String token;

    public final boolean getOptedIn() {
        return optedIn;
    }

    private final boolean optedIn;

    public ConsentState(@NonNull String id, @NonNull String token, boolean optedIn) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(token, "token");
        this.id = id;
        this.token = token;
        this.optedIn = optedIn;
    }

    public final @NonNull String getId() {
        return id;
    }

    public final @NonNull String getToken() {
        return token;
    }

    /**
     * Produces an object with exactly the keys id, token and optedIn, building a new JSONObject on
     * each call.
     */
    public final @NonNull JSONObject toJSONObject() throws JSONException {
        JSONObject json =
                new JSONObject().put("id", id).put("token", token).put("optedIn", optedIn);
        Intrinsics.checkNotNullExpressionValue(
                json,
                "JSONObject()\n           \u2026 .put(\"optedIn\", optedIn)");
        return json;
    }
}
