/*
 * Holds the outcome of a batch call: a required BatchResult plus an optional ID-translation map,
 * RebuildOperation list and retry-after seconds, any of which may be null. The main constructor
 * rejects only a null result and stores the optional values unchanged. The second constructor
 * replaces omitted optional values with null according to a bit mask.
 */
package app.batch;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

public final class BatchResponse {
	private final BatchResult result;
	private final Map<String, String> idTranslations;
	private final List<RebuildOperation> operations;
	private final Integer retryAfterSeconds;

	public BatchResponse(
			BatchResult result,
			Map<String, String> idTranslations,
			List<? extends RebuildOperation> operations,
			Integer retryAfterSeconds
	) {
		Intrinsics.checkNotNullParameter(result, "result");
		this.result = result;
		this.idTranslations = idTranslations;
		this.operations = (List<RebuildOperation>) operations;
		this.retryAfterSeconds = retryAfterSeconds;
	}

	public Map<String, String> getIdTranslations() {
		return this.idTranslations;
	}

	public List<RebuildOperation> getOperations() {
		return this.operations;
	}

	public BatchResult getResult() {
		return this.result;
	}

	public Integer getRetryAfterSeconds() {
		return this.retryAfterSeconds;
	}

	public BatchResponse(
			final BatchResult batchResult,
			final Map idTranslations,
			final List operations,
			final Integer retryAfterSeconds,
			final int defaultsMask,
			final DefaultConstructorMarker constructorMarker
	) {
		// Bit 0x2 nulls idTranslations, 0x4 nulls operations and 0x8 nulls retryAfterSeconds;
		// result is never defaulted. Example: mask 0x6 keeps only result and retryAfterSeconds.
		this(batchResult, ((defaultsMask & 0x2) != 0x0) ? null : idTranslations, ((defaultsMask & 0x4) != 0x0) ? null : operations, ((defaultsMask & 0x8) != 0x0) ? null : retryAfterSeconds);
	}
}
