/*
 * Declares two calls that each yield an ItemResult, one taking a flag.
 */
package app.data.source;

import results.ItemResult;

public interface ItemProvider {
	ItemResult getId();

	ItemResult fetchItem(boolean useId);
}
