/*
 * Checks that BatchResponse's mask argument makes the flagged getters return null even though
 * values were passed for them, while unflagged arguments come back as the very same objects.
 */
package app.batch;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BatchResponseTest {

    @Test
    public void maskBitsDropTheirArguments() {
        BatchResult result = new BatchResult() { };
        Map<String, String> ids = Collections.singletonMap("local-1", "remote-1");
        List<RebuildOperation> operations = Collections.singletonList(new RebuildOperation() { });

        // 0xC: operations and retry delay take their defaults; id translations stay.
        BatchResponse response = new BatchResponse(result, ids, operations, 30, 0xC, null);

        assertSame(result, response.getResult());
        assertSame(ids, response.getIdTranslations());
        // The mask drops both the singleton operation list and the 30 passed in.
        assertNull(response.getOperations());
        assertNull(response.getRetryAfterSeconds());
    }
}
