/*
 * Pairs the consent state before a change with the state after it, and is the value delivered to
 * ConsentListener. Its JSON form nests each state's own toJSONObject output under previous and
 * current, so a JSONException from either state reaches the caller.
 */
package app.consent;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConsentTransition {
    private final @NonNull ConsentState previous;
    private final @NonNull ConsentState current;

    public ConsentTransition(@NonNull ConsentState previous, @NonNull ConsentState current) {
        Intrinsics.checkNotNullParameter(previous, "previous");
        Intrinsics.checkNotNullParameter(current, "current");
        this.previous = previous;
        this.current = current;
    }

    public final @NonNull ConsentState getCurrent() {
        return current;
    }

    public final @NonNull ConsentState getPrevious() {
        return previous;
    }

    /**
     * Output shape is {previous:{id,token,optedIn}, current:{id,token,optedIn}}, and previous is
     * serialized first.
     */
    public final @NonNull JSONObject toJSONObject() throws JSONException {
        JSONObject json =
                new JSONObject()
                        .put("previous", previous.toJSONObject())
                        .put("current", current.toJSONObject());
        Intrinsics.checkNotNullExpressionValue(
                json,
                "JSONObject()\n           \u2026, current.toJSONObject())");

        return json;
    }
}
