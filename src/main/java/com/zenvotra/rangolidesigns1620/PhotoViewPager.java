/*
 * Adds only a package-visible touchTarget field to ViewPager; the two-argument constructor lets
 * layouts inflate it.
 */
package com.zenvotra.rangolidesigns1620;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** The galleries' pager. They clear touchTarget, the view that takes its touches, when a page is selected. */
public class PhotoViewPager extends ViewPager {
	View touchTarget;

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
