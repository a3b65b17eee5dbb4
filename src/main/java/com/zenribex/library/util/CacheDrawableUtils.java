/*
 * Memoizes Drawables by resource id in a static Hashtable. Every later call for the same id
 * returns the same shared instance that was first loaded.
 */
package com.zenribex.library.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Hashtable;

public class CacheDrawableUtils {

	private static Hashtable<Integer, Drawable> cache = new Hashtable<Integer, Drawable>();

	public static Drawable get(Context context, int resource) {
		Drawable drawable = cache.get(resource);
		if(drawable != null){
			return drawable;
		}
		drawable = context.getResources().getDrawable(resource);
		cache.put(resource, drawable);
		return drawable;
	}
}
