/*
 * Counts the true entries in a boolean array, e.g. {true, false, true} gives 2; an empty array
 * gives 0.
 */
package net.seldatro.android.device;

/**
 * boolean 配列を扱います。
 */
public class BoolArrays {

    /** true の要素の数を返します。 */
    public static int countTrue(boolean[] array) {
        int count = 0;
        for (boolean value : array) {
            if (value) {
                count++;
            }
        }
        return count;
    }
}
