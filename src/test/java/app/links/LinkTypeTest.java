package app.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LinkTypeTest {

    @Test
    public void parsesCaseBlindAndPrintsItsText() {
        assertEquals(LinkType.IN_APP_WEBVIEW, LinkType.Companion.fromString("WebView"));
        assertEquals(LinkType.REPLACE_CONTENT, LinkType.Companion.fromString("REPLACEMENT"));
        assertNull(LinkType.Companion.fromString("replace_content"));
        for (LinkType type : LinkType.values()) {
            assertEquals(type, LinkType.Companion.fromString(type.toString()));
        }
        assertEquals("browser", LinkType.BROWSER.toString());
    }
}
