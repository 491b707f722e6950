package app.util.common;

import java.util.Objects;

public final class ArrayUtils {

    /**
     * A null array counts as empty and gives false. Elements are compared with Objects.equals.
     */
    public static <T> boolean contains(T[] array, T value) {
        int pos = -1;
        int length = array != null ? array.length : 0;
        for (int i = 0; i < length; i++) {
            if (Objects.equals(array[i], value)) {
                pos = i;
                break;
            }
        }
        return pos >= 0;
    }
}
