package app.colors;

import java.util.Arrays;

/**
 * Sets an element at an index of an array, growing the array when the index is past its end.
 */
final class ArrayAppender {
    static int[] appendInt(int[] array, int currentSize, int element) {
        if (currentSize >= array.length) array = Arrays.copyOf(array, currentSize * 2 + 1);
        array[currentSize] = element;
        return array;
    }

    static <T> T[] appendElement(T[] array, int currentSize, T element) {
        if (currentSize >= array.length) array = Arrays.copyOf(array, currentSize * 2 + 1);
        array[currentSize] = element;
        return array;
    }
}
