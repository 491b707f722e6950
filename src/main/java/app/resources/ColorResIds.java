/*
 * Three int color id constants, held only as compile-time values that callers copy at build time.
 */
package app.resources;

public final class ColorResIds {
  public static final int colorId1 = 2131689473;

  public static final int colorId2 = 2131689476;

  public static final int colorId3 = 2131689495;
}
