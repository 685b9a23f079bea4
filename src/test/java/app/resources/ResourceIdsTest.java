/*
 * Checks that resource ids held as constants in several app classes resolve to the expected type
 * and entry name in the app's resources, and that one string id gives its English text. A second
 * test checks that the string under a fixed numeric id is the local server's lineup URL.
 */
package app.resources;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import app.links.LocationStrings;
import app.resources2.ResourceIds;
import app.resources2.SingleResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private void assertResource(int id, String type, String name) {
        // Type and name are joined in one string, so a failure shows both parts at once.
        assertEquals(type + "/" + name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
    }

    @Test
    public void heldIdsResolveToTheirResources() {
        assertResource(IntResIds.resourceId, "attr", "intResId");
        assertResource(SingleResourceIds.id, "attr", "singleResourceId");
        assertResource(ResourceIds.firstId, "dimen", "resource_ids_first");
        assertResource(ResourceIds.secondId, "dimen", "resource_ids_second");
        assertResource(ResourceIds.thirdId, "dimen", "resource_ids_third");
        assertResource(StringResIds.resourceId, "style", "StringResStyle");
        assertResource(LocationStrings.location_permission_missing_title, "string", "location_permission_missing_title");
        // Beyond its name, the string's value in the default locale.
        assertEquals("Location permission needed", res.getString(LocationStrings.location_permission_missing_title));
        assertResource(LocationStrings.location_permission_missing_message, "string", "location_permission_missing_message");
    }

    @Test
    public void lineupFetcherIdIsTheLineupUrl() {
        // The literal id LineupFetcher reads its feed URL from.
        assertEquals("http://localhost:8089/lineup", res.getString(2131951833));
    }
}
