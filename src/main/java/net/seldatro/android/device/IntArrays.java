/*
 * Copies a List of Integer into a new int array in list order, unboxing each element.
 */
package net.seldatro.android.device;

import java.util.List;

/**
 * int 配列を扱います。
 */
public class IntArrays {

    /** Integerのリストを順にint配列にして返します。 */
    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // A null element fails here on unboxing with a NullPointerException.
            result[i] = list.get(i);
        }
        return result;
    }
}
