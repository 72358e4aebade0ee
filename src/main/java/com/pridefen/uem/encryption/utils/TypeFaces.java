package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app's assets, one instance per asset path for the life of the process.
 */
public class TypeFaces {

    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * @param assetPath path inside assets, such as "fonts/Roboto-Regular.ttf"
     */
    public static Typeface get(Context context, String assetPath) {
        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
