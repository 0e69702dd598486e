/*
 * Lazily makes one shared store on first request; synchronized so simultaneous first calls still
 * create only one.
 */
package com.zenvotra.rangolidesigns1620;

import android.content.Context;

/** The app's one store of photo captions, handed by each gallery to its photo pages. */
public final class PhotoCaptionStore {
	private static PhotoCaptionStore instance;

	private PhotoCaptionStore() {
	}

	public static synchronized PhotoCaptionStore getInstance(Context context) {
		if (instance == null) {
			instance = new PhotoCaptionStore();
		}
		return instance;
	}
}
