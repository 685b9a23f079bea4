package results;

/** What an item lookup reports. */
public interface ItemResult {
}
