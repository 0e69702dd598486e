/* Stand-in for the ad service's settings: only the banner placements that the screens name. */
package com.zenvotra.rangolidesigns1620;

public final class AdConfig {
	private AdConfig() {
	}

	public enum Placement {
		CONTENT
	}
}
