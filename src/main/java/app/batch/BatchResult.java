package app.batch;

/** Outcome of executing a batch of operations. */
public interface BatchResult {
}
