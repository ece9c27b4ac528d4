package com.zennorio.domoPad.helpAndSettings.utilities;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Caches typefaces by asset path, so each font asset is loaded once per process and shared.
 */
public class TypeFaceProvider {
	private static Hashtable<String, Typeface> sTypeFaces = new Hashtable<>(4);

	public static Typeface getTypeFace(Context context, String assetPath) {
		// Check our table to see if we've already created this TypeFace
		Typeface tempTypeFace = sTypeFaces.get(assetPath);

		// If we haven't, create it:
		if (tempTypeFace == null) {
			tempTypeFace = Typeface.createFromAsset(context.getAssets(), assetPath);
			sTypeFaces.put(assetPath, tempTypeFace);
		}

		return tempTypeFace;
	}
}
