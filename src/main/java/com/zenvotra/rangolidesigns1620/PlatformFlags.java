/*
 * Static, non-instantiable check of Build.VERSION.SDK_INT: only devices below API level 5 (ECLAIR)
 * report wallpaper as restricted.
 */
package com.zenvotra.rangolidesigns1620;

import android.os.Build;

/** What the platform allows, from android.os.Build alone. */
public final class PlatformFlags {
	private PlatformFlags() {
	}

	/** Wallpaper is restricted where WallpaperManager, which every wallpaper path uses, is missing. */
	public static boolean isWallpaperRestricted() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}
}
