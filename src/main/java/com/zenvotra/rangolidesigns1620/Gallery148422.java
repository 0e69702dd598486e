/*
 * Shows a swipeable full-screen gallery of images bundled as app assets, whose file names, titles
 * and captions come from parallel string-array resources, and lets the user toggle captions, share
 * the current photo or set it as wallpaper. PhotoPagerAdapter builds a PhotoViewerFragment per
 * page and keeps weak references by position, so the activity can push the shared captionsVisible
 * flag to live pages on toggle, scroll and page selection; that flag is also saved and restored
 * across recreation. Wallpaper requests pass a storage-permission check, then either export the
 * asset to the public Pictures folder and offer a "set as" chooser, or stream it straight to
 * WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy toasts success
 * when the system reports a wallpaper change while a set is pending. Sharing copies the asset into
 * private storage and hands it out through a FileProvider URI.
 */
package com.zenvotra.rangolidesigns1620;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery148422 extends AndromoActivity implements
	ViewPager.OnPageChangeListener {
	
	/**
	 * Both are assigned in onCreate and are null before it, so menu, page and permission callbacks
	 * rely on onCreate having run.
	 */
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	
	int selectedIndex = -1;
	private boolean hasIndexExtra = false;
	
	/**
	 * Fixed when the activity is constructed; it gates the options-menu item, the context-menu
	 * item and both wallpaper methods.
	 */
	private boolean wallpaperEnabled = !PlatformFlags.isWallpaperRestricted();
	private boolean shareEnabled = true;
    private boolean captionsDefault = false;
	
	/**
	 * Toasts only while a set started here is pending, so wallpaper changes made elsewhere stay
	 * silent, and clears the flag so one set gives one toast.
	 */
	final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set to true just before a wallpaper stream is applied and reset on IOException or by the
	 * receiver.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Field initializers run in declaration order, so this copies captionsDefault (false) declared
	 * above; onCreate then overwrites it.
	 */
	private boolean captionsVisible = captionsDefault;
	private PhotoCaptionStore photoCaptionStore = null;

	/**
	 * Static, so one helper is shared by every instance of this activity; used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	private Uri exportPhotoToPictures(int position, boolean forWallpaper) {
		String assetName = getPhotoAssetPath(position);
		File destFile = null;
		Uri fileDest = null;
		if (assetName != "") {
			Uri assetUri = Uri.parse(assetName);
			if (assetUri != null) {
				String assetFileName = assetUri.getLastPathSegment();
				// The extension keeps its dot: for an asset path ending in "rose.jpg" the last
				// segment is "rose.jpg" and the extension ".jpg".
				String extension = assetFileName.substring(assetFileName.lastIndexOf("."));
				// For wallpaper exports the base name becomes "wallpaper" with the asset's own
				// extension, so repeated exports yield wallpaper.jpg, wallpaper1.jpg and so on.
				if (forWallpaper) {
					
					if (assetFileName == null || "".equals(assetFileName)) {
						assetFileName = "wallpaper";
						extension = ".jpg";
					} else {
						extension = assetFileName.substring(assetFileName.lastIndexOf("."));
						assetFileName = "wallpaper";
					}
				
				} else if (assetFileName == null || "".equals(assetFileName)) {
					assetFileName = "image";
					extension = ".jpg";
				}
				
				File picturesDirectory = null;
				// API 8 added getExternalStoragePublicDirectory; older releases get the same
				// Pictures path built by hand from the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Rangoli Designs PRO 15-21 dots");
				} else {
					picturesDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Rangoli Designs PRO 15-21 dots");
				}
				if (!picturesDirectory.exists()) {
					picturesDirectory.mkdirs();
				}
				if (picturesDirectory != null) {
					String destFileUrl = picturesDirectory.getAbsolutePath();
					destFileUrl = buildUniqueFileUrl(destFileUrl, assetFileName, extension);
					if (destFileUrl != null) {
						fileDest = Uri.parse(destFileUrl);
					}
				}
				if (fileDest != null) {
					destFile = new File(fileDest.getPath());
				}
				if (destFile != null) {
					try {
						// AssetManager.openFd only works for assets stored uncompressed in the
						// package; otherwise it throws FileNotFoundException, an IOException,
						// which leads to the delete below.
						copyAssetToFile(getResources().getAssets().openFd(assetName), destFile);
					    // The scan runs asynchronously, which is why getMediaStoreUri may find
					    // nothing yet and insert the row itself.
					    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					    mediaScanIntent.setData(fileDest);
					    sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
						destFile.delete();
					}
				}
			}
		}
		return fileDest;
	}

	// Looks the file up in the media store, registering it there if it is not yet indexed
	private static Uri getMediaStoreUri(Context context, File file) {
	    String path = file.getAbsolutePath();

	    ContentResolver resolver = context.getContentResolver();

	    // Matches on the DATA column, which holds the absolute path, so the path must be spelled
	    // exactly as the scanner stored it.
	    Cursor cursor = resolver.query(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	            new String[]{MediaStore.Images.Media._ID},
	            MediaStore.Images.Media.DATA + "=? ",
	            new String[]{path},
	            null);
	    try {
	        if (cursor != null && cursor.moveToFirst()) {
	            // For example a row with id 42 gives the content URI of the external images table
	            // with "/42" appended.
	            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	        } else if (file.exists()) {
	            ContentValues values = new ContentValues();
	            values.put(MediaStore.Images.Media.DATA, path);
	            // Inserting a row carrying only the path gives a usable content URI before the
	            // scanner has indexed the file.
	            return context.getContentResolver().insert(
	                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	        } else {
	            return null;
	        }
	    } finally {
	        // Runs on all three branches, including the early returns, so the cursor is always
	        // released.
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	private static String buildUniqueFileUrl(String folderPath, String fileNameWithoutExt,
			String extension) {
		int suffix = 0;
		String finalFileName = fileNameWithoutExt + extension;
		File file = new File(folderPath, finalFileName);
		while (file.exists()) {
			suffix++;
			finalFileName = fileNameWithoutExt + suffix + extension;
			file = new File(folderPath, finalFileName);
		}
		return "file://" + folderPath + File.separator + finalFileName;
	}

	/**
	 * Streams the descriptor's bytes into the file in 8 KB chunks, logging and rethrowing any
	 * IOException so the caller can clean up.
	 */
	private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new BufferedInputStream(descriptor.createInputStream());
			byte[] buffer = new byte[8192];
			int n;
			os = new BufferedOutputStream(new FileOutputStream(file));
			while ((n = is.read(buffer)) != -1) {
				os.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					// Closing the buffered output stream flushes its last partial buffer, so the
					// final bytes only reach the file here.
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Holds 2 once checkPermissionAndSetWallpaper runs, and is read when the rationale dialog's OK
	 * button fires the request.
	 */
	private int permissionRequestCode;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the wallpaper storage request uses code 2; any other code is left to the base
		// activity.
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// grantResults is empty when the request is interrupted, so an empty array counts as not
		// granted; the wallpaper is then set for the page showing now.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setWallpaperFromAsset(pager.getCurrentItem());
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
		android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener);
		dialog.create().show();
	}

	/**
	 * If already granted, sets the wallpaper at once; if the user denied before, explains why
	 * first and requests only after OK; otherwise requests directly. A grant resumes in
	 * onRequestPermissionsResult.
	 */
	private void checkPermissionAndSetWallpaper() {
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery148422.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			setWallpaperFromAsset(pager.getCurrentItem());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the same key that onCreate and onRestoreInstanceState read back.
		if (savedInstanceState != null) {
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Defaults to true if the key is missing; this runs after onCreate and restores the
			// same stored value.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Bounds-checks the position, then uses instantiateItem, which returns the page's existing
	 * fragment or builds one, so the caption state reaches it; a position past the last page, as
	 * position + 1 can be while scrolling the last page, is ignored.
	 */
	private void refreshFragmentAt(int i, boolean captionsVisible, boolean animate) {
		PhotoViewerFragment fragment;
		if (i >= 0 && i < pagerAdapter.getCount()) {
			fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, i);
			if (fragment != null) {
				fragment.setCaptionsVisible(captionsVisible, animate);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// With captionsDefault false the captions toggle is taken out of the inflated menu.
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			// Added in code rather than inflated so it is present only when sharing is enabled,
			// always shown as a toolbar action.
			item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.captions: 
				// The current page animates the change; other live pages switch at once, and pages
				// whose weak reference was cleared or collected pick up the flag when recreated
				// through getItem.
				captionsVisible = !captionsVisible;
				int photoIdx = pager.getCurrentItem();
				refreshFragmentAt(photoIdx, captionsVisible, true);
				for (int j = 0; j < pagerAdapter.getCount(); j++) {
					PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.getFragment(j);
					if (j != photoIdx) {
						if (fragment != null) {
							fragment.setCaptionsVisible(captionsVisible, false);
						}
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				checkPermissionAndSetWallpaper();
				return true;
			case R.id.share:
				// The chooser is null when copying the asset failed, and then nothing starts.
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Copies the asset into the app's private files directory under the current millisecond count
	 * plus the asset's extension and returns an ACTION_SEND intent carrying a read-granted
	 * FileProvider URI. Any failure during the copy or URI lookup returns null.
	 */
	private Intent createShareIntent(int photoIdx) {
		Intent shareIntent = null;
		if (shareEnabled) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String assetName = getPhotoAssetPath(photoIdx);
			if (assetName != "") {
				String extension = assetName.substring(assetName.lastIndexOf("."));
				String fileName = System.currentTimeMillis() + extension;
				byte[] buffer = new byte[1024];
				File newFile = new File(getFilesDir(), fileName);
				InputStream in = null;
				FileOutputStream fos = null;
				try {
					in = getAssets().open(assetName);
					fos = new FileOutputStream(newFile);
					int actual;
					// Stops at end of stream, when read returns -1.
					while ((actual = in.read(buffer, 0, buffer.length)) > 0) {
						fos.write(buffer, 0, actual);
					}
					// Closed before building the URI so the file is complete when handed out; the
					// second close in finally has no effect on streams already closed.
					fos.close();
					in.close();
					// The authority is the package name plus ".provider" and must match a
					// FileProvider declared in the manifest, or getUriForFile throws and the catch
					// returns null.
					Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", newFile);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

				} catch (Exception e) {
					shareIntent = null;
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
					}
				}
			} else {
				shareIntent = null;
			}
		}
		return shareIntent;
	}

	private Intent createShareChooser(int photoIdx) {
		Intent shareChooser = null;
		if (shareEnabled) {
			Intent shareIntent = createShareIntent(photoIdx);
			if (shareIntent != null) {
				shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return shareChooser;
	}

	// Page scrolled
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// During a swipe both the page leaving and the page entering are visible, so both are
			// brought in line with the current caption state without animation.
			refreshFragmentAt(position, captionsVisible, false);
			refreshFragmentAt(position + 1, captionsVisible, false);
	}

	// Page selected
	@Override
	public void onPageSelected(int position) {
		pager.touchTarget = null;
		refreshFragmentAt(position, captionsVisible, false);
	}

	// Page scroll state changed
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Maps a pager position to its asset path under the gallery folder, or to "" when the position
	 * is outside the photo list; callers test for "" before using the path.
	 */
	private String getPhotoAssetPath(int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery148422_photo_files);
		if (position >= 0 && position < photoFiles.length) {
			if (photoFiles[position] != "") {
				return "Gallery148422/gallery_2/" + photoFiles[position];
			}
		}
		return "";
	}
	
	private void setWallpaperFromAsset(int photoIdx) {
		if (wallpaperEnabled) {
			// API 9 and later, or devices where WallpaperSupport reports chooser support, go
			// through the "set as" chooser; others stream the asset to WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
					|| WallpaperSupport.hasChooserSupport()) {
				launchSetAsChooser(photoIdx);
			} else {
				String assetName = getPhotoAssetPath(photoIdx);
				if (assetName != "") {
					try {
						// Set before setStream so the change broadcast that the call triggers
						// finds the flag already true.
						wallpaperPending = true;
						InputStream ins = getResources().getAssets().open(assetName);
						try {
							WallpaperManager.getInstance(this).setStream(ins);
						} finally {
							ins.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exports the photo to public storage, resolves its media-store URI and starts an
	 * ACTION_ATTACH_DATA chooser so the user picks the app that applies it. If no activity handles
	 * the chooser, it uses WallpaperSupport's fallback when available, and otherwise sets the
	 * wallpaper directly from the asset.
	 */
	private void launchSetAsChooser(int photoIdx) {
		if (wallpaperEnabled) {
			String assetName = getPhotoAssetPath(photoIdx);
			if (assetName != "") {
				Uri fileDest = exportPhotoToPictures(photoIdx, wallpaperEnabled);
				Uri contentUri = getMediaStoreUri(this, new File(fileDest.getPath()));
				// A null URI means the exported file does not exist, and then nothing is launched.
				if (contentUri != null) {
					
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(contentUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// Both grants let the chosen app read and, for cropping apps, write the
					// media-store entry.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							
					Intent intentChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					try {
						startActivity(intentChooser);
					} catch (ActivityNotFoundException e) {
						if (WallpaperSupport.isFallbackAvailable()) {
							WallpaperSupport.startFallback(this);
							return;
						}
						
						try {
							if (assetName != "") {
								try {
									wallpaperPending = true;
									InputStream ins = getResources().getAssets().open(assetName);
									try {
										WallpaperManager.getInstance(this).setStream(ins);
									} finally {
										ins.close();
									}
									getActivityTitleForAnalytics();
								} catch (IOException e2) {
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}
						} catch (NullPointerException e2) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery148422_activity_title);
		
		// Uses the same key and default as onRestoreInstanceState; a fresh start takes
		// captionsDefault.
		captionsVisible = (savedInstanceState != null)
			? savedInstanceState.getBoolean("CaptionState", true)
			: captionsDefault;
		photoCaptionStore = PhotoCaptionStore.getInstance(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
	  	// Paired with unregisterReceiver in onDestroy, so the receiver lives for the whole
	  	// activity lifetime.
	  	registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		
		pager = (PhotoViewPager) findViewById(R.id.pager);
		
		// 16 dp converted to pixels for the current screen; at density 2.0 this is 32 px between
		// pages.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		
		// The adapter must be attached before setCurrentItem below can move to a page.
		pager.setAdapter(pagerAdapter);
		
		pager.setOnPageChangeListener(this);
		
		if (hasIndexExtra) {
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if(extras !=null)
			{
				index = extras.getInt("index_position", -1);
			}
			// -1 marks a missing extra, and then the pager stays on its first page.
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

		// The same banner call runs again from onDelayedAdLoad.
		AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// The group id encodes the action (1 wallpaper, 3 share); both items use item id 0, so
			// onContextItemSelected switches on the group.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int photoIdx = pager.getCurrentItem();
		if (photoIdx != -1) {
			switch(item.getGroupId()){
				case 1:
					if (wallpaperEnabled) {
						checkPermissionAndSetWallpaper();
					}
					return true;
				// Group 2 is consumed without any action.
				case 2:
					return true;
				case 3:
					if (shareEnabled) {
						Intent chooser = createShareChooser(photoIdx);
						if (chooser != null) {
							startActivity(chooser);
						}
					}
					return true;
			}
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate; without it the activity would leak the
		// registration.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery148422_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state;
	 * the map holds weak references so it never keeps a destroyed fragment alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		Fragment getFragment(int position) {
			WeakReference<Fragment> ref = fragments.get(position);
			if (ref != null) {
				return ref.get();
			}
			return null;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The reference is cleared but its key stays, so getFragment then returns null for
			// that position.
			WeakReference<Fragment> ref = fragments.get(position);
			if (ref != null) {
				ref.clear();
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class may hand back a fragment restored from saved state instead of calling
			// getItem; either way the newest fragment replaces the old reference.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> ref = fragments.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}
		
		@Override
		public Fragment getItem(int position) {
			// The three arrays are indexed by the same position and must have at least as many
			// entries as the files array, whose length getCount reports.
			Resources resources = getResources();
			if (resources != null) {
				String[] assetNames = resources.getStringArray(R.array.Gallery148422_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery148422_photo_titles);
				String[] captionText = resources.getStringArray(R.array.Gallery148422_photo_captions);
				if (assetNames == null
						|| photoTitles == null
						|| captionText == null) {
					return null;
				}
				String asset = "Gallery148422/gallery_2/" + assetNames[position];
				PhotoViewerFragment fragment = PhotoViewerFragment.newInstance(asset, photoTitles[position],
						captionText[position], captionsVisible, photoCaptionStore);
				return fragment;
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			// Read from resources on each call; the count equals the number of photo file entries.
			String[] photoAssetNames = getResources().getStringArray(R.array.Gallery148422_photo_files);
			return photoAssetNames.length;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only when the active theme matches the "material"
		// style.
		return themeHelper.matchesStyle(this,
				"material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Swaps the two unpinned detail styles for their pinned forms, for example UnpinnedNoImage to
	 * PinnedNoImage; any other style passes through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int unpinnedStyle = super.getDetailOverridesResId();
		int pinnedStyle;
		if (unpinnedStyle == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			pinnedStyle = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (unpinnedStyle == R.style.DetailOverrides_UnpinnedNoImage) {
			pinnedStyle = R.style.DetailOverrides_PinnedNoImage;
		} else {
			pinnedStyle = unpinnedStyle;
		}

		return pinnedStyle;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		// This layout must provide the pager and contentAdLayout views that onCreate and
		// onDelayedAdLoad look up by id.
		setContentView(R.layout.photo_main);
	}
}
