/*
 * Stand-in for the ad service's banner loader, which this project does not have: it loads no
 * ad and leaves the ad area as the layout gives it.
 */
package com.zenvotra.rangolidesigns1620;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader {
	private AdBannerLoader() {
	}

	public static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
	}
}
