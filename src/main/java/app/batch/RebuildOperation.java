package app.batch;

/** One operation of a batch, as executed or rebuilt for the current user. */
public interface RebuildOperation {
}
