/*
 * Static version checks that choose a wallpaper path: the chooser from API 7 (ECLAIR_MR1), the
 * system picker from API 8 (FROYO). SDK_INT is read on every call, so a changed value takes effect
 * at once.
 */
package com.zenvotra.rangolidesigns1620;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/** The ways of setting a wallpaper that the platform offers, from android.os.Build alone. */
public final class WallpaperSupport {
	private WallpaperSupport() {
	}

	/** Whether a "set as" chooser can be relied on below Gingerbread. */
	public static boolean hasChooserSupport() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
	}

	/** Whether the system's wallpaper picker can stand in when no app takes the chooser. */
	public static boolean isFallbackAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/** Opens the system's wallpaper picker. */
	public static void startFallback(Activity activity) {
		// The intent carries no data; callers check isFallbackAvailable first.
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
