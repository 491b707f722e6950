/*
 * Four int dimension id constants, ascending, which callers copy into their own code when
 * compiled, so changing one needs callers rebuilt.
 */
package app.resources;

public final class DimenResIds {
  public static final int dimenId1 = 2131755012;

  public static final int dimenId2 = 2131755134;

  public static final int dimenId3 = 2131755287;

  public static final int dimenId4 = 2131755299;
}
