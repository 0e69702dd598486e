/*
 * Builds each gallery page from its arguments bundle. newInstance stores the asset path, title,
 * caption and caption flag, and onCreateView reads them to load the image and set the text and
 * visibility. setCaptionsVisible updates both the bundle and any live view, so a page whose view
 * is built later still matches the gallery's current setting.
 */
package com.zenvotra.rangolidesigns1620;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One gallery page: the asset's image, with its title and caption shown or hidden by the
 * gallery's caption flag. A long press on the image opens the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {
	private static final String ARG_ASSET = "asset";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

	/**
	 * Set only by newInstance and kept outside the bundle, so a fragment the system recreates has
	 * none.
	 */
	private PhotoCaptionStore captionStore;

	public static PhotoViewerFragment newInstance(String asset, String title, String caption,
			boolean captionsVisible, PhotoCaptionStore captionStore) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ASSET, asset);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
		fragment.setArguments(args);
		fragment.captionStore = captionStore;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.photo_viewer, container, false);
		ImageView image = (ImageView) view.findViewById(R.id.photo);
		try {
			// The path is relative to the assets root; if opening fails the image stays empty and
			// the page is still built.
			InputStream in = getActivity().getAssets().open(args.getString(ARG_ASSET));
			image.setImageDrawable(Drawable.createFromStream(in, null));
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		getActivity().registerForContextMenu(image);
		((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
		((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
		view.findViewById(R.id.photo_captions).setVisibility(
				args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);
		return view;
	}

	/** Shows or hides the title and caption, at once or with a fade. */
	public void setCaptionsVisible(final boolean visible, boolean animate) {
		// Written before the view check so a page with no view yet shows the new state once
		// onCreateView runs.
		getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
		final View captions = getView() == null ? null : getView().findViewById(R.id.photo_captions);
		if (captions == null) {
			return;
		}
		// Stops a running fade, whose end action then does not run and so cannot undo this call.
		captions.animate().cancel();
		if (animate) {
			// Starts from the opposite alpha and stays visible during the fade; a fade-out hides
			// the view only when it ends.
			captions.setAlpha(visible ? 0f : 1f);
			captions.setVisibility(View.VISIBLE);
			captions.animate().alpha(visible ? 1f : 0f).withEndAction(new Runnable() {
				@Override
				public void run() {
					captions.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// Resets alpha, since an earlier fade-out could have left it at 0.
			captions.setAlpha(1f);
			captions.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
