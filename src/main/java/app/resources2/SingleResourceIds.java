/*
 * Holds a single int constant for code that reads it by name.
 */
package app.resources2;

public abstract class SingleResourceIds {
  public static final int id = 2130969734;
}
