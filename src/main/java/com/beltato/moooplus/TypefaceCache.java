/*
 * Keeps one Typeface per asset path for the whole process, so repeated lookups return the same
 * object instead of reading the asset again; entries are never removed.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
    static Hashtable<String,Typeface> cache = new Hashtable<>();

    public static Typeface loadTypeface(Context context,String path) {
        if (cache.containsKey(path) == false) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);
            cache.put(path,typeface);
        }
        return cache.get(path);
    }
}
