/*
 * Contract for running RebuildOperation lists with a Continuation and exposing operation strings.
 */
package app.batch;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface OperationExecutor {
	Object execute(List<? extends RebuildOperation> list, Continuation callback) throws Exception;

	List<String> getOperations();
}
