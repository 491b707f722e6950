/*
 * Holds a three-entry int array and two indexes into it, assigned in order by the static block.
 */
package app.res;

// styleable attribute ids and indices into them
public final class AttrIds {
    public static final int[] ATTR_IDS = new int[]{
            2130903109,
            2130903142,
            2130903277,
    };

    static {
        int index = 0;
        // The post-increment gives FIRST_INDEX 0 and SECOND_INDEX 1.
        FIRST_INDEX = index++;
        SECOND_INDEX = index++;
    }
    public static final int FIRST_INDEX;
    public static final int SECOND_INDEX;
}
