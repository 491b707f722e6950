/*
 * Two int animation id constants; as static final ints, the compiler copies them into every class
 * that reads them.
 */
package app.resources;

public final class AnimResIds {
  public static final int animId1 = 2130968576;

  public static final int animId2 = 2130968579;
}
