/*
 * Holds a raw List of lineup items. The same list reference is stored and returned, so changes
 * made by any holder are seen by all.
 */
package app.media2;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class TalkLineup {
   private final List lineupItems;

   public final List getLineupItems() {
      return this.lineupItems;
   }

   public TalkLineup(List talkLineupItems) {
      Intrinsics.checkNotNullParameter(talkLineupItems, "talkLineupItems");
      this.lineupItems = talkLineupItems;
   }
}
