/*
 * Holds three consecutive int constants for code that reads them by name.
 */
package app.resources2;

public abstract class ResourceIds {
  public static final int firstId = 2131165420;
  
  public static final int secondId = 2131165421;
  
  public static final int thirdId = 2131165422;
}
