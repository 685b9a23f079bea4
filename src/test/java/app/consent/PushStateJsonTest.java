/*
 * Checks the JSON shape of two payloads. A consent transition carries its previous and current
 * states under their own keys, and the current-user payload nests the identity under current.
 */
package app.consent;

import static org.junit.Assert.assertEquals;

import app.identity.CurrentUserPayload;
import app.identity.UserIdentity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushStateJsonTest {

    @Test
    public void subscriptionTransitionCarriesBothStates() throws Exception {
        JSONObject json = new ConsentTransition(new ConsentState("id1", "tok1", false),
                new ConsentState("id1", "tok2", true)).toJSONObject();
        assertEquals("tok1", json.getJSONObject("previous").getString("token"));
        // optedIn is read with get, not getString, so the test requires it to be stored as a
        // boolean, not as text.
        assertEquals(false, json.getJSONObject("previous").get("optedIn"));
        assertEquals("tok2", json.getJSONObject("current").getString("token"));
        assertEquals(true, json.getJSONObject("current").get("optedIn"));
    }

    @Test
    public void userStateWrapsTheCurrentIdentity() throws Exception {
        JSONObject json = new CurrentUserPayload(new UserIdentity("os-1", "ext-1")).toJSONObject();
        // The identity's two constructor values come out as onesignalId and externalId, in that
        // order.
        assertEquals("os-1", json.getJSONObject("current").getString("onesignalId"));
        assertEquals("ext-1", json.getJSONObject("current").getString("externalId"));
    }
}
