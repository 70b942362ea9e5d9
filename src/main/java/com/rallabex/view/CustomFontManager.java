/*
 * Process-wide cache of Typefaces loaded from app assets and keyed by asset path, so each font
 * file is loaded once and the same Typeface object is shared by every caller.
 */
package com.rallabex.view;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

public class CustomFontManager
{
    private static CustomFontManager sInstance;

    public static CustomFontManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CustomFontManager();
        }

        return sInstance;
    }

    private final Hashtable<String, Typeface> mFonts = new Hashtable<>();

    private CustomFontManager() {}

    public Typeface getFont(final AssetManager assetManager, final String fontName)
    {
        Typeface typeface;

        // Keyed by fontName alone, so later calls return the cached Typeface and ignore
        // assetManager. A null fontName throws because Hashtable rejects null keys.
        if (!mFonts.containsKey(fontName))
        {
            typeface = Typeface.createFromAsset(assetManager, fontName);
            mFonts.put(fontName, typeface);
        }
        else
        {
            typeface = mFonts.get(fontName);
        }

        return typeface;
    }
}
