/*
 * Declares a lookup of rebuild operations taking a current user id and an app user id.
 */
package app.sync;

import app.batch.RebuildOperation;

import java.util.List;

/** Source for {@link RebuildOperation}s. */
public interface RebuildOperationSource {
    List<RebuildOperation> getRebuildOperationsIfCurrentUser(String currentUserId, String appUserId);
}
