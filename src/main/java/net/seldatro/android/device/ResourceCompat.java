/*
 * Thin wrappers that read a color or drawable from the context's resources, passing a null theme
 * so no theme attributes are applied.
 */
package net.seldatro.android.device;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceCompat {
	/** 
	 * 色リソースを取得します。
	 */
	public static int getColor(Context context, int id) {
	    return context.getResources().getColor(id, null);
	}
	/** 
	 * Drawableリソースを取得します。
	 */
	public static Drawable getDrawable(Context context, int id) {
	    return context.getResources().getDrawable(id, null);
	}
}
