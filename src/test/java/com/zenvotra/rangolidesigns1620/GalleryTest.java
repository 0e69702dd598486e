/*
 * Runs every test once per gallery activity; each parameter row gives the class, its asset folder
 * prefix, and the resource ids of its photo file names, captions and title. Each test starts the
 * screen through the full lifecycle, drives it through the toolbar menu, pager, long press or
 * permission callbacks, and checks the intents, files, dialogs and toasts recorded in
 * Robolectric's shadows. Helpers resolve the pager, the current page's view, asset bytes and
 * public picture copies, so checks compare bytes and bitmaps. Posted main-looper work runs only
 * when idle() drains it, so each interaction is followed by idle() before its effects are checked.
 */
package com.zenvotra.rangolidesigns1620;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** What both galleries do, each started as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryTest {
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * "{0}" names each run after the first column, which the constructor otherwise ignores.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> galleries() {
		return Arrays.asList(new Object[][] {
				{"Gallery148422", Gallery148422.class, "Gallery148422/gallery_2/",
						R.array.Gallery148422_photo_files, R.array.Gallery148422_photo_captions,
						R.string.Gallery148422_activity_title},
				{"Gallery148425", Gallery148425.class, "Gallery148425/gallery_4/",
						R.array.Gallery148425_photo_files, R.array.Gallery148425_photo_captions,
						R.string.Gallery148425_activity_title}});
	}

	private final Class<? extends AppCompatActivity> gallery;
	private final String assetFolder;
	private final int photoFiles;
	private final int captions;
	private final int title;
	private final Application app = RuntimeEnvironment.getApplication();

	public GalleryTest(String name, Class<? extends AppCompatActivity> gallery, String assetFolder,
			int photoFiles, int captions, int title) {
		this.gallery = gallery;
		this.assetFolder = assetFolder;
		this.photoFiles = photoFiles;
		this.captions = captions;
		this.title = title;
	}

	/** FileProvider keeps the roots it saw in a static cache; each test has a new files folder. */
	@Before
	public void clearFileProviderRoots() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so the menu and pager
	 * exist on return.
	 */
	private AppCompatActivity start() {
		return Robolectric.buildActivity(gallery).setup().get();
	}

	private static PhotoViewPager pager(Activity activity) {
		return (PhotoViewPager) activity.findViewById(R.id.pager);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1, then closes the stream.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private byte[] asset(int index) throws IOException {
		// The folder prefix ends in a slash, so it joins directly with the file name at that index
		// of the photo files array.
		return read(app.getAssets().open(assetFolder + app.getResources().getStringArray(photoFiles)[index]));
	}

	private static void select(Activity activity, int itemId) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
		idle();
	}

	private static View currentPage(Activity activity) {
		PhotoViewPager pager = pager(activity);
		// Takes the fragment at the current position and returns its view, which is null if that
		// fragment has no view yet.
		return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/** Returns the permissions that the screen asked for with request code 2. */
	private static String[] requestedWithCode2(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		// The request also records a started permission activity; popping it here keeps later
		// getNextStartedActivity checks to what comes after.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		return request.requestedPermissions;
	}

	private static File picture(String name) {
		// Copies land in an app-named subfolder of the public Pictures directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Rangoli Designs PRO 15-21 dots/" + name);
	}

	/** Checks that the screen started a chooser with the given title around an image intent, and returns that. */
	private static Intent chosen(Activity activity, int title, String action) {
		// Pops the next started intent, so each call consumes one.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent wrapped = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, wrapped.getAction());
		assertEquals("image/*", wrapped.getType());
		return wrapped;
	}

	/** Checks the "set as" chooser that setting the wallpaper starts, around the MediaStore row of its copy. */
	private static void assertSetAsChooser(Activity activity, String fileName) {
		Intent attach = chosen(activity, R.string.set_as_chooser_title, Intent.ACTION_ATTACH_DATA);
		// The data is a MediaStore content URI, not a file path, so the copy must have been
		// inserted there.
		assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
		// The last inserted row's DATA column must equal the copy's absolute path.
		assertEquals(picture(fileName).getAbsolutePath(),
				rows.get(rows.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DATA));
		assertTrue(picture(fileName).exists());
	}

	@Test
	public void opensWithTitlePagesAndFirstPhoto() throws IOException {
		AppCompatActivity activity = start();
		assertEquals(activity.getString(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		PhotoViewPager pager = pager(activity);
		assertEquals(app.getResources().getStringArray(photoFiles).length, pager.getAdapter().getCount());
		// A margin of 16dp in pixels, within 1 pixel for rounding: at density 2 it expects 32.
		assertEquals(16 * activity.getResources().getDisplayMetrics().density, pager.getPageMargin(), 1f);
		assertNotNull(activity.findViewById(R.id.contentAdLayout));
		View page = currentPage(activity);
		Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.photo)).getDrawable()).getBitmap();
		// Decodes the raw asset bytes and compares pixels with the shown bitmap; each asset() call
		// reopens the asset.
		assertTrue(shown.sameAs(BitmapFactory.decodeByteArray(asset(0), 0, asset(0).length)));
		// A fresh start with no saved state shows captions hidden.
		assertEquals(View.GONE, page.findViewById(R.id.photo_captions).getVisibility());
		pager.setCurrentItem(1);
		idle();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void sharesTheCurrentPhotoThroughTheProvider() throws IOException {
		AppCompatActivity activity = start();
		// Page 2, so the share must follow the current page and not the first.
		pager(activity).setCurrentItem(2);
		idle();
		select(activity, R.id.share);
		Intent send = chosen(activity, R.string.share_using, Intent.ACTION_SEND);
		// The receiving app needs this grant to read the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.zenvotra.rangolidesigns1620.provider", stream.getAuthority());
		assertArrayEquals(asset(2), read(app.getContentResolver().openInputStream(stream)));

		// A share file that can't be written starts nothing and leaves the screen open
		File files = activity.getFilesDir();
		for (File file : files.listFiles()) {
			file.delete();
		}
		// Replaces the files folder with a plain file so the share copy cannot be written; delete
		// succeeds only once the folder is empty, hence the loop.
		assertTrue(files.delete() && files.createNewFile());
		select(activity, R.id.share);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void setsWallpaperOnceWriteIsGranted() throws IOException {
		AppCompatActivity activity = start();
		pager(activity).setCurrentItem(1);
		idle();
		select(activity, R.id.set_as_wallpaper);
		// Without the grant, only WRITE is requested with code 2, and no chooser starts.
		assertArrayEquals(new String[] {WRITE}, requestedWithCode2(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(app).grantPermissions(WRITE);
		// The callback is invoked directly with the grant, as the system would deliver it.
		activity.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertSetAsChooser(activity, "wallpaper.png");
		// The saved copy holds exactly the bytes of page 1's asset.
		assertArrayEquals(asset(1), read(new FileInputStream(picture("wallpaper.png"))));

		select(activity, R.id.set_as_wallpaper);
		// wallpaper.png already exists, so the second save becomes wallpaper1.png.
		assertSetAsChooser(activity, "wallpaper1.png");
	}

	@Test
	public void rationaleDialogRequestsOnlyFromItsPositiveButton() {
		AppCompatActivity activity = start();
		// With rationale required, the dialog shows before any request.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		// Negative comes first: the assertNull on the second pass proves it made no request, and
		// the final check proves the positive one did.
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			select(activity, R.id.set_as_wallpaper);
			android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(activity.getString(R.string.file_save_permission_request),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			assertNull(shadowOf(activity).getLastRequestedPermission());
			dialog.getButton(button).performClick();
			idle();
		}
		assertArrayEquals(new String[] {WRITE}, requestedWithCode2(activity));
	}

	@Test
	public void deniedWriteSetsNoWallpaper() {
		AppCompatActivity activity = start();
		select(activity, R.id.set_as_wallpaper);
		requestedWithCode2(activity);
		activity.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	// no app takes the chooser and the platform has no fallback picker
	@Test
	public void setsWallpaperDirectlyAndToastsOnce() throws IOException {
		AppCompatActivity activity = start();
		shadowOf(app).grantPermissions(WRITE);
		// Unresolvable intents now fail to start, and no activity takes the chooser.
		shadowOf(app).checkActivities(true);
		int sdk = Build.VERSION.SDK_INT;
		// At level 7 the chooser is supported but the picker fallback is not, which leaves the
		// direct WallpaperManager path; the real level is restored in finally for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ECLAIR_MR1);
		try {
			select(activity, R.id.set_as_wallpaper);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The system wallpaper set through the shadow must match page 0's asset pixels.
		assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)
				.sameAs(BitmapFactory.decodeByteArray(asset(0), 0, asset(0).length)));
		// Two change broadcasts must still yield exactly one toast.
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressOffersWallpaperAndShare() {
		AppCompatActivity activity = start();
		shadowOf(app).grantPermissions(WRITE);
		String[] items = {activity.getString(R.string.photo_context_menu_wallpaper), activity.getString(R.string.photo_context_menu_share)};
		int[] choosers = {R.string.set_as_chooser_title, R.string.share_using};
		String[] started = {Intent.ACTION_ATTACH_DATA, Intent.ACTION_SEND};
		for (int i = 0; i < items.length; i++) {
			// Returns true because the page registered the image for the activity's context menu.
			assertTrue(currentPage(activity).findViewById(R.id.photo).performLongClick());
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
			ListAdapter entries = menu.getListView().getAdapter();
			assertEquals(items.length, entries.getCount());
			for (int j = 0; j < items.length; j++) {
				assertEquals(items[j], ((MenuItem) entries.getItem(j)).getTitle());
			}
			// Item 0 must start the set-as chooser and item 1 the share chooser; WRITE is already
			// granted, so no request intervenes.
			shadowOf(menu).clickOnItem(i);
			idle();
			chosen(activity, choosers[i], started[i]);
		}
	}

	// the app holds no parent screen, so Up closes the gallery
	@Test
	public void upClosesTheGallery() {
		AppCompatActivity activity = start();
		// The Up display option is on even though no parent screen resolves.
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// The Up button is the toolbar child drawn as an ImageButton.
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(activity.isFinishing());
		// No parent resolves, so Up starts nothing and only finishes.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// a restored bundle without the key reads as shown, so hidden is kept only if saved
	@Test
	public void captionFlagSurvivesRecreation() {
		for (boolean shown : new boolean[] {true, false}) {
			Bundle saved = new Bundle();
			// Under "CaptionState" the gallery keeps its caption flag; each pass saves it as shown
			// or hidden.
			saved.putBoolean("CaptionState", shown);
			ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(gallery).setup(saved);
			int visibility = shown ? View.VISIBLE : View.GONE;
			View page = currentPage(controller.get());
			assertEquals(visibility, page.findViewById(R.id.photo_captions).getVisibility());
			assertEquals(app.getResources().getStringArray(captions)[0],
					((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
			// Recreation round-trips the saved state; moving to page 2 then checks that pages
			// built afterwards use the same flag.
			controller.recreate();
			pager(controller.get()).setCurrentItem(2);
			idle();
			assertEquals(visibility, currentPage(controller.get()).findViewById(R.id.photo_captions).getVisibility());
		}
	}
}
