/*
 * Wraps one UserIdentity and serializes it under a "current" key, giving JSON shaped as
 * {"current": {"onesignalId": ..., "externalId": ...}}.
 */
package app.identity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class CurrentUserPayload {
    private final UserIdentity current;

    public CurrentUserPayload(UserIdentity current) {
        Intrinsics.checkNotNullParameter(current, "current");
        this.current = current;
    }

    public final JSONObject toJSONObject() throws JSONException {
        // The nested object comes from current.toJSONObject() on every call, so each call returns
        // a newly built JSONObject.
        JSONObject root = new JSONObject().put("current", current.toJSONObject());
        Intrinsics.checkNotNullExpressionValue(root, "JSONObject()\n           …, current.toJSONObject())");
        return root;
    }
    public final UserIdentity getCurrent() {
        return current;
    }

}
