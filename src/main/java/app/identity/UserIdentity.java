/*
 * Holds a fixed pair of identifier strings and turns them into a two-key JSONObject whose keys
 * match the field names.
 */
package app.identity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserIdentity {
    private final String onesignalId;
    private final String externalId;

    /**
     * Both identifiers are required; a null for either fails the Kotlin null check before any
     * field is set.
     */
    public UserIdentity(String onesignalId, String externalId) {
        Intrinsics.checkNotNullParameter(onesignalId, "onesignalId");
        Intrinsics.checkNotNullParameter(externalId, "externalId");
        this.onesignalId = onesignalId;
        this.externalId = externalId;
    }

    public final JSONObject toJSONObject() throws JSONException {
        // put returns the object it was called on, so the chain fills one new JSONObject with both
        // keys.
        JSONObject out = new JSONObject()
                .put("onesignalId", onesignalId)
                .put("externalId", externalId);
        Intrinsics.checkNotNullExpressionValue(out, "JSONObject()\n           …\"externalId\", externalId)");
        return out;
    }
    public final String getExternalId() {
        return externalId;
    }

    public final String getOnesignalId() {
        return onesignalId;
    }

}
