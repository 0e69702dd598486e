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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen pager over the photos in R.array.Gallery148425_photo_files, offering share,
 * set-as-wallpaper and caption toggling from the options and context menus.
 */
public class Gallery148425 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    private static AndromoActivity.ThemeHelper parentHelper = new AndromoActivity.ThemeHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int currentPosition = -1;
    // Runtime permission request code.
    private int permissionRequestCode;
    private boolean wallpaperPending = false; /* true while a wallpaper set through the
    WallpaperManager is waiting for the system broadcast that confirms the change */
    private boolean hasIndexExtra = false;
    private boolean captionsDefault = false;
    private boolean captionsVisible = captionsDefault;
    /**
     * Evaluated once per activity instance. It gates the menu items, the context menu and both
     * wallpaper paths.
     */
    private boolean wallpaperEnabled = !PlatformFlags.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private PhotoCaptionStore photoCaptionStore = null;

    /**
     * Get the file path for a given photo asset.
     * @param position zero-based index of the photo.
     * @return The path relative to the assets base that identifies the photo file, or an empty string.
     */
    private String getPhotoAssetPath(int position) {
        String assetPath = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery148425_photo_files);

        if ((position >= 0) && (position < photoFiles.length) && (photoFiles[position] != "")) {
            // For example, position 0 with the entry "a.jpg" gives
            // "Gallery148425/gallery_4/a.jpg", a path relative to the assets root.
            assetPath = "Gallery148425/gallery_4/" + photoFiles[position];
        }
        return assetPath;
    }

    /**
     * Saves the photo associated with a position stored in the gallery. The position is
     * zero-based and is used to uniquely identify the photo within the gallery.
     * @param position the position index of the image to save.
     * @param forWallpaper if true, save it using a filename for it being the wallpaper, otherwise use a filename for other uses such as sharing.
     * @return a Uri to the file that is created. If the image may not be found, it returns null.
     */
    private Uri saveImageToPictures(int position, boolean forWallpaper) {
        String assetPath = getPhotoAssetPath(position);
        Uri newFileUri = null;

        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);

            if (assetUri != null) {
                String imageFileBase, assetFileName = assetUri.getLastPathSegment();
                // The extension keeps its dot, so "rose.png" gives ".png". Asset names in the
                // photo array are expected to carry an extension.
                String fileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));

                // Set a pre-fix for the file if required.
                if (forWallpaper) {
                    // If could not determine, assume .jpg.
                    if ((assetFileName == null) || ("".equals(assetFileName))) {
                        // Wallpaper saves always use the base "wallpaper", so repeated saves
                        // become wallpaper.jpg, wallpaper1.jpg, and so on.
                        imageFileBase = "wallpaper";
                        fileExtension = ".jpg";
                    }
                    else {
                        imageFileBase = "wallpaper";
                        fileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
                    }
                }
                else {
                    // If could not determine, assume .jpg.
                    if ((assetFileName == null) || ("".equals(assetFileName))) {
                        imageFileBase = "image";
                        fileExtension = ".jpg";
                    }
                    else {
                        imageFileBase = assetFileName;
                    }
                }

                // Different paths according to API level.
                File myDir;
                // getExternalStoragePublicDirectory exists from API 8 (FROYO). Both branches
                // resolve to the same app folder under the shared Pictures directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    myDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Rangoli Designs PRO 15-21 dots");
                }
                else {
                    myDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Rangoli Designs PRO 15-21 dots");
                }
                // If directory does not exist, create it.
                if (myDir.exists() == false) {
                    // The mkdirs result is not checked. If the folder cannot be made, the
                    // FileOutputStream in copyAssetToFile throws and the IOException is only
                    // logged here.
                    myDir.mkdirs();
                }

                // Now copy file from assets to photos gallery.
                String directoryPath = myDir.getAbsolutePath();
                if (directoryPath != null) {
                    directoryPath = buildUniqueFilePath(directoryPath, imageFileBase, fileExtension);
                    if (directoryPath != null) {
                        File newFile;

                        newFileUri = Uri.parse(directoryPath);
                        if (newFileUri != null) {
                            newFile = new File(newFileUri.getPath());
                        }
                        else {
                            newFile = null;
                        }

                        if (newFile != null) {
                            try {
                                // AssetManager.openFd only works for assets stored uncompressed in
                                // the APK. A compressed asset throws FileNotFoundException, which
                                // is caught below like any other IOException.
                                copyAssetToFile(getResources().getAssets().openFd(assetPath), newFile);

                                // Notify the MediaScanner.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newFileUri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                newFile.delete();
                            }
                        }
                    }
                }
            }
        }

        // The Uri is assigned before the copy runs, so a failed copy still returns a Uri, for a
        // file that is missing since a partial copy is deleted. Callers that need the file must
        // check that it exists.
        return newFileUri;
    }

    /**
     * Copies in 8 KB chunks. Errors are logged and rethrown, and both streams are closed in the
     * finally block whether or not the copy succeeded.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File newFile) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            byte[] buff = new byte[8192];
            int len;
            in = new BufferedInputStream(assetFD.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(newFile));

            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path. If
     * there is none and the file exists, a row holding only DATA is inserted. Returns null when
     * there is no row and no file, or when the query yields no cursor. A found id of 42 gives
     * EXTERNAL_CONTENT_URI with "/42" appended.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        Uri contentUri = null;

        String path = file.getAbsolutePath();

        // First query the content manager to see if a Uri already exists for the file.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { path }, null);

        if ((cursor != null) && (cursor.moveToFirst())) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else {
            // Only proceed if the file exists (as we will be inserting it into the content manager).
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return contentUri;
    }

    /**
     * Picks the first free name by appending a counter. For example, with "wallpaper.jpg" and
     * "wallpaper1.jpg" present, base "wallpaper" and ".jpg" give "wallpaper2.jpg". The name is
     * only taken once the caller writes the file.
     */
    private static String buildUniqueFilePath(String directoryPath, String fileBase, String fileExtension) {
        String newFilenameBase = fileBase + fileExtension;
        File newFile = new File(directoryPath, newFilenameBase);
        int index = 0;

        while (newFile.exists()) {
            // Construct a new filename and File object.
            newFilenameBase = fileBase + (++index) + fileExtension;
            newFile = new File(directoryPath, newFilenameBase);
        }

        return "file://" + directoryPath + File.separator + newFilenameBase;
    }

    /** Request permission required for setting the wallpaper. */
    private void requestStorageThenSetWallpaper() {
        // Must stay equal to the literal 2 passed to requestPermissions below and to the case 2 in
        // onRequestPermissionsResult. Otherwise a granted permission is never routed on to
        // applyWallpaperStream.
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to user and then request the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission. Any other button
                        // dismisses the dialog without setting the wallpaper.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery148425.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                        }
                    }
                });
            }
            else {
                // No explanation needed - request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else {
            // Permission already granted - set the wallpaper.
            applyWallpaperStream(pager.getCurrentItem());
        }
    }

    /**
     * Updates the caption visibility for the specified fragment at <code>position</code> in the ViewPager.
     * @param position The index of the fragment.
     * @param visible The required state of the caption based on the global CaptionState field.
     * @param animate True to animate the change in visibility.
     */
    private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
        // The bounds check lets callers pass -1 or one past the last page without further checks.
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            // The fragment is reached through the adapter's instantiateItem so that its
            // weak-reference map is refreshed as well.
            PhotoViewerFragment photoFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);
            if (photoFragment != null) {
                photoFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * The same listener is handed to the builder twice, so the listener must tell buttons apart by
     * the which argument.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);

        android.support.v7.app.AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Copies the asset into getFilesDir under a millisecond timestamp name, for example
     * "1234567890123.jpg", and shares it through the "<package>.provider" FileProvider authority.
     * Returns null when sharing is disabled, the position has no asset, or any step throws.
     */
    private Intent buildShareIntent(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                String fileName, fileExtension = assetPath.substring(assetPath.lastIndexOf("."));

                fileName = System.currentTimeMillis() + fileExtension;
                // The temporary file will be created in the apps data directory (for the specific app).
                File tempFile = new File(getFilesDir(), fileName);

                // Copy the asset to the temporary file so that it can be shared through the provider.
                InputStream in = null;
                FileOutputStream fOut = null;
                try {
                    in = this.getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    fOut = new FileOutputStream(tempFile);
                    int length = 0;

                    while ((length = in.read(buffer, 0, buffer.length)) > 0) {
                        fOut.write(buffer, 0, length);
                    }

                    fOut.close();
                    in.close();

                    Uri photoUri = FileProvider.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", tempFile);
                    // Lets the receiving app read the content Uri without holding storage
                    // permission itself.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                } catch (Exception e) {
                    return null;
                } finally {
                    try {
                        if (fOut != null) {
                            fOut.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                    }
                }
            } else {
                return null;
            }
        }

        return shareIntent;
    }

    /**
     * Creates an intent to share the photo at the specified <code>position</code> and presents the user
     * with a list of sharing options.
     * @param position The index of the photo to share.
     * @return The share chooser. Returns null if there was a problem.
     */
    private Intent createShareChooser(int position) {
        Intent chooser = null;

        // Share the current photo by presenting the possible options.
        if (shareEnabled) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return chooser;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = this.pager.getCurrentItem();
        if (position == -1) {
            // Nothing currently selected.
            return super.onContextItemSelected(item);
        }

        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed without any action.
        switch (item.getGroupId()) {
            case 1:
                // Set as wallpaper.
                if (wallpaperEnabled) {
                    requestStorageThenSetWallpaper();
                }
                return true;
            case 3:
                // Share the current photo by presenting the possible options.
                if (shareEnabled) {
                    Intent shareChooser = createShareChooser(position);
                    if (shareChooser != null) {
                        startActivity(shareChooser);
                    }
                }
                return true;
            case 2:

                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions item is offered only when captions start out visible by default.
            if (captionsDefault == false) {
                // Remove captions menu item.
                menu.removeItem(R.id.captions);
            }
            if (wallpaperEnabled == false) {
                // Remove set as wallpaper menu item.
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // Add a share button to the action bar.
            MenuItem shareButton = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareButton.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                requestStorageThenSetWallpaper();
                return true;
            case R.id.share:
                Intent shareIntent = createShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            case R.id.captions:
                // Toggle the caption state of all loaded fragments.
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.pager.getCurrentItem();

                // Animate away or animate in the caption of the current page.
                updateFragmentCaptions(currentItem, captionsVisible, true);
                // For the other loaded fragments, immediately set the visibility of the caption (don't animate it).
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // Fragments whose references were cleared are skipped. They pick up the
                    // state from getItem when they are recreated.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment p = (PhotoViewerFragment) fragment;
                    // The current page is skipped here because it was already animated above.
                    if ((p != null) && (i != currentItem)) {
                        p.setCaptionsVisible(this.captionsVisible, false);
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Detail pages always use the pinned variant of the two unpinned overrides. Any other
        // style passes through unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery148425_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.matchesStyle(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Add the items. Not all will necessarily be added.
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery148425_activity_title);

        // A restored state without the key defaults to visible, while a fresh start uses
        // captionsDefault.
        this.captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

        this.photoCaptionStore = PhotoCaptionStore.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. The two must stay paired, or the
        // receiver leaks or unregisterReceiver throws.
        registerReceiver(this.wallpaperReceiver, filter);

        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        this.pager = (PhotoViewPager)findViewById(R.id.pager);
        this.pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.hasIndexExtra) {
            int index = -1;
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                // -1 means no start index was given, and the pager stays on the first page.
                index = extras.getInt("index_position", -1);
            }

            if (index != -1) {
                // Initially set the current item.
                pager.setCurrentItem(index, false);
            }
        }

        LinearLayout adLayoutContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayoutContainer, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayoutContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayoutContainer, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if(savedInstanceState != null)
        {
            // Uses the same key and default as onCreate so both restore paths agree.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Request for wallpaper permission.
                // If the request was cancelled, the grantResults array will be empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyWallpaperStream(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // The key "CaptionState" must match the reads in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Update the captions of the page being scrolled and the next one.
        updateFragmentCaptions(position, this.captionsVisible, false);
        // On the last page position + 1 is out of range and is skipped by the bounds check in
        // updateFragmentCaptions.
        updateFragmentCaptions(position + 1, this.captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        this.pager.touchTarget = null;
        updateFragmentCaptions(position, this.captionsVisible, false);
    }

    /* Used for listening to the broadcast that the system wallpaper has changed (useful to confirm
    whether or not our attempt to set the wallpaper was successful). */
    final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Wallpaper changes that this activity did not start are ignored. Clearing the flag
            // limits the toast to one per attempt.
            if (Gallery148425.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery148425.this.wallpaperPending = false;
            }
        }

    }

    /**
     * This adapter keeps weak references to the fragments it has instantiated, so that the
     * activity can reach them without preventing them from being garbage collected.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. Entries are cleared rather than removed, so get() on a stored
         * reference may return null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment f = null;
            Resources resources =  Gallery148425.this.getResources();

            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery148425_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery148425_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery148425_photo_captions);

                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    String photoAssetPath = "Gallery148425/gallery_4/" + photoFiles[position];
                    // The current caption state is passed at creation, so pages rebuilt after
                    // being destroyed match the toggle. The title and caption arrays must be at
                    // least as long as the file array.
                    f = PhotoViewerFragment.newInstance(photoAssetPath, photoTitles[position], photoCaptions[position], Gallery148425.this.captionsVisible, Gallery148425.this.photoCaptionStore);
                }
            }

            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> ref = this.fragmentRefs.get(position);
                if (ref != null) {
                    // The old reference is cleared before being replaced so that no stale
                    // fragment stays reachable under this position.
                    ref.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = this.fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count is the length of the photo file array, the same array
            // getPhotoAssetPath indexes, so positions line up.
            return getResources().getStringArray(R.array.Gallery148425_photo_files).length;
        }
    }

    /**
     * Sets the photo at the given position as wallpaper. Below API level 9, unless chooser support
     * is available, the wallpaper is set directly through the WallpaperManager; otherwise the user
     * is presented with a chooser.
     * @param position the zero-based position of the image within the gallery to use.
     */
    private void applyWallpaperStream(int position) {
        if (wallpaperEnabled) {
            // The chooser path is used from API 9 upward or whenever chooser support exists. The
            // direct WallpaperManager path runs only below API 9 without that support.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperSupport.hasChooserSupport()) {
                setImageAsViaChooser(position);
            }
            else {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try{
                        // The flag is raised before setStream so that WallpaperReceiver, which
                        // only toasts while the flag is set, reports the change. It is lowered
                        // again on failure so a later unrelated change is not reported.
                        this.wallpaperPending = true;

                        InputStream istr = this.getResources()
                                .getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(istr);
                        } finally {
                            istr.close();
                        }

                        getActivityTitleForAnalytics();
                    } catch(IOException x) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves the photo with a wallpaper filename and uses the "attach" action to present the user
     * with a chooser of apps that can set it, for example as the wallpaper. If no app handles the
     * action, a fallback is tried and otherwise the wallpaper is set directly.
     * @param position zero-based position of the photo in the gallery to use.
     */
    private void setImageAsViaChooser(int position) {
        if (wallpaperEnabled) {

            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                Uri newImageUri = saveImageToPictures(position, true);
                File newFile = new File(newImageUri.getPath());
                Uri contentUri = findOrInsertMediaUri(this, newFile);

                // This is null when the copy did not produce a file and no MediaStore row existed.
                // In that case nothing is started and no message is shown.
                if (contentUri != null) {
                    Intent newIntent;

                    newIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    newIntent.setDataAndType(contentUri, "image/*");
                    newIntent.putExtra("mimeType", "image/*");

                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    newIntent = Intent.createChooser(newIntent,
                            getString(R.string.set_as_chooser_title));
                    // The chooser is started in a new task.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        // Success returns here without setting wallpaperPending, so the success
                        // toast only appears on the direct WallpaperManager paths.
                        startActivity(newIntent);
                        return;
                    } catch (ActivityNotFoundException x) {
                        // The order is the system chooser, then WallpaperSupport's fallback, then
                        // a direct WallpaperManager set as the last resort.
                        if (WallpaperSupport.isFallbackAvailable()) {
                            WallpaperSupport.startFallback(this);
                            return;
                        }

                        // Fall back to setting directly using the wallpaper manager (if
                        // possible).
                        try{
                            if (assetPath != "") {
                                /* If an image is available, set the wallpaper directly (will only work
                                   on some devices). */
                                try{
                                    this.wallpaperPending = true;

                                    InputStream istr = this.getResources()
                                            .getAssets().open(assetPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(istr);
                                    } finally {
                                        istr.close();
                                    }

                                    getActivityTitleForAnalytics();
                                } catch(IOException y) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch(NullPointerException y) {
                            // ignore
                        }
                    }
                }
            }
        }
    }

}
