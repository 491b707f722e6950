/*
 * Holds three int constants, each assigned once in the static initializer.
 */
package app.res;

public final class ColorIds {
    static {
        COLOR_ID_ONE = 2131034172;
        COLOR_ID_TWO = 2131034177;
        COLOR_ID_THREE = 2131034182;
    }

    public static final int COLOR_ID_ONE;
    public static final int COLOR_ID_TWO;
    public static final int COLOR_ID_THREE;
}
