/*
 * Immutable record of one program schedule slot. All seven values are strings stored exactly as
 * given, so no time is parsed and am/pm is kept apart from the start and end times. Every argument
 * must be non-null, or construction fails before any field is set.
 */
package app.media2;

import kotlin.jvm.internal.Intrinsics;

public final class ProgramSlot {
   private final String slotId;
   private final String showName;
   private final String startTime;
   private final String endTime;
   private final String amPm;
   private final String link;
   private final String day;

   /**
    * Every parameter is a String, so swapping two arguments still compiles and silently stores
    * them in the wrong fields. Keep the call sites in this order.
    */
   public ProgramSlot(String slotId, String showName, String startTime, String endTime, String amPm, String link, String day) {
      Intrinsics.checkNotNullParameter(slotId, "id");
      Intrinsics.checkNotNullParameter(showName, "showName");
      Intrinsics.checkNotNullParameter(startTime, "startTime");
      Intrinsics.checkNotNullParameter(endTime, "endTime");
      Intrinsics.checkNotNullParameter(amPm, "amPm");
      Intrinsics.checkNotNullParameter(link, "link");
      Intrinsics.checkNotNullParameter(day, "dayS");
      this.slotId = slotId;
      this.showName = showName;
      this.startTime = startTime;
      this.endTime = endTime;
      this.amPm = amPm;
      this.link = link;
      this.day = day;
   }

   public final String getAmPm() {
      return this.amPm;
   }

   public final String getDay() {
      return this.day;
   }

   public final String getEndTime() {
      return this.endTime;
   }

   public final String getSlotId() {
      return this.slotId;
   }

   public final String getLink() {
      return this.link;
   }

   public final String getShowName() {
      return this.showName;
   }

   public final String getStartTime() {
      return this.startTime;
   }
}
