/*
 * Renders each element as 1 or 0, separated by comma and space, inside brackets; for example
 * {true, false} gives "[1, 0]", an empty array gives "[]" and null gives "(null)".
 */
package net.seldatro.android.device;

/**
 * boolean 配列をフォーマットするクラスです。
 *
 */
public class BooleanArrayFormat {
	
	/**
	 * boolean 配列をフォーマットして返します。
	 */
	public static String formatBooleans(boolean[] array) {
		if (array == null) {
			return "(null)";
		}
		
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		
		sb.append('[');
		for (boolean value : array) {
			int no = value ? 1 : 0;
			if (first) {
				first = false;
			}
			else {
				sb.append(", ");
			}
			sb.append(no);
		}
		sb.append(']');
		
		return sb.toString();
	}
}
