/*
 * Loads the OpenCV native library, reads the stored preferences into public fields, and builds a
 * three-page pager whose action bar tabs it keeps in step in both directions. The pages reach each
 * other through the adapter's registered fragments, and share state through the public fields
 * here. File helpers turn a bare name into name.jpg or name.png, either in the app's private
 * external folder or in a public Pictures subfolder named after the application. onCreate must
 * finish before the pages read the preference fields or the adapter.
 */
package com.caldenex.portraitlens;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Holds the three pages (0 photo, 1 mask, 2 portrait) in a pager with action bar tabs, the
 * settings the pages share, and the files they pass to each other.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	// Mask colours in OpenCV's BGR order. PrefsDialog compares them by reference.
	public static final Scalar WHITE_COLOR = new Scalar(255, 255, 255);
	public static final Scalar RED_COLOR = new Scalar(0, 0, 255);
	public static final Scalar GREEN_COLOR = new Scalar(0, 255, 0);
	public static final Scalar BLUE_COLOR = new Scalar(255, 0, 0);
	public static final Scalar YELLOW_COLOR = new Scalar(0, 255, 255);
	public static final Scalar CYAN_COLOR = new Scalar(255, 255, 0);
	public static final Scalar MAGENTA_COLOR = new Scalar(255, 0, 255);

	public CustomViewPager mPager;
	public ViewPagerAdapter viewpageradapter;

	/**
	 * The screen size in pixels, read once in onCreate.
	 */
	public int displayWidth, displayHeight;
	public boolean cameraExist;
	public boolean showHint;

	// Preferences, with PrefsDialog's keys and defaults
	public boolean speedOptimization, startAppWithLastImage, zoomShow;
	public int brushObj, brushBkg;
	public double zoom_size_scale;
	public Scalar colorMask;

	public Uri original_image_uri;
	public int original_image_orientation;

	public String shotFileName;
	public int miniBmpWidth, miniBmpHeight;
	public int scaleOrigin = 1;
	public ArrayList<String> save_string = new ArrayList<String>();
	public ArrayList<Integer> save_int = new ArrayList<Integer>();

	public ImageViewTouchBase.DisplayType IMAGE_VIEW_DISPLAY_TYPE = CommonFeatures.IMAGE_VIEW_DISPLAY_TYPE;
	public String applicationName;
	// The logo SavedImage draws needs ASCII text, whatever the label's language.
	public String _englishAppName = "Portrait Lens";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The library is loaded before setAdapter below creates the pages, which work with Mats.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		cameraExist = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		applicationName = getString(R.string.app_name);

		showHint = loadBoolPrefs("showHint", true);
		speedOptimization = loadBoolPrefs("speedOptimization", true);
		startAppWithLastImage = loadBoolPrefs("startAppWithLastImage", true);
		zoomShow = loadBoolPrefs("zoomShow", true);
		// Colours are stored as decimal strings of signed ARGB ints. For example, 0xff00ff00
		// becomes "-16711936", which parseInt reads back to the same int. A stored text that is
		// not a number throws NumberFormatException here.
		brushObj = Integer.parseInt(loadStringPrefs("brushObj", String.valueOf(0xff00ff00)));
		brushBkg = Integer.parseInt(loadStringPrefs("brushBkg", String.valueOf(0xffff0000)));
		// The zoom factor is also kept as a string, so it is parsed. The default "2.5" gives 2.5.
		zoom_size_scale = Double.parseDouble(loadStringPrefs("zoom_size_scale", "2.5"));
		colorMask = setScalarColorMask(loadStringPrefs("stringColorMask", "White"));
		// There is no image path until one has been stored, and then original_image_uri stays
		// null.
		String imagePath = loadStringPrefs("image_path", null);
		if (imagePath != null)
			original_image_uri = Uri.parse(imagePath);
		// These two values are stored as ints, so they are read directly rather than through the
		// string helper.
		original_image_orientation = prefs().getInt("image_orientation", 0);
		scaleOrigin = prefs().getInt("image_scale", 1);

		setContentView(R.layout.activity_main);
		mPager = (CustomViewPager) findViewById(R.id.pager);
		viewpageradapter = new ViewPagerAdapter(getSupportFragmentManager());
		// The pages call each other, so all three stay alive.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(viewpageradapter);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int title : new int[] { R.string.tab_photo, R.string.tab_mask, R.string.tab_portrait })
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));

		// onPageSelected fires both for swipes and for setCurrentItem calls.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// This makes the tab follow a swipe. onTabSelected then asks for the page that is
				// already current, so the pager does not select it again.
				actionBar.setSelectedNavigationItem(position);
				// The result is null for a page that has not been instantiated yet. No branch
				// matches null, so no initFragment runs.
				Fragment fragment = viewpageradapter.getRegisteredFragment(position);
				if (fragment instanceof SrcFragment)
					((SrcFragment) fragment).initFragment();
				else if (fragment instanceof MaskFragment)
					((MaskFragment) fragment).initFragment();
				else if (fragment instanceof DstFragment)
					((DstFragment) fragment).initFragment();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The training dialogs and the hint button only change the field.
		saveBoolPrefs("showHint", showHint);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// A tapped tab moves the pager, and onPageSelected then initialises the page.
		mPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void myTabSelected(int position) {
		// Fragments switch pages through this method, and it takes the same onPageSelected path as
		// a tab tap.
		mPager.setCurrentItem(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.preferences_title);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// commitAllowingStateLoss avoids an exception when the menu is used after the state has
		// been saved. In that case the dialog may not come back after a restore.
		getSupportFragmentManager().beginTransaction().add(new PrefsDialog(), "PrefsDialog")
				.commitAllowingStateLoss();
		return true;
	}

	/**
	 * Applies what PrefsDialog has just stored: the mask is redrawn in the new colour and zoom
	 * size.
	 */
	public void setPrefs() {
		// Position 1 is the mask page. The result is null while that page is not instantiated, and
		// then nothing is redrawn.
		MaskFragment fragMask = (MaskFragment) viewpageradapter.getRegisteredFragment(1);
		if (fragMask != null)
			fragMask.recreateMaskImage();
	}

	/**
	 * The shared constants are returned rather than new Scalars, which is what lets PrefsDialog
	 * compare by reference. For example, "Cyan" gives CYAN_COLOR, (255, 255, 0) in BGR order. Any
	 * unknown string, "White" included, gives WHITE_COLOR.
	 */
	public Scalar setScalarColorMask(String color) {
		switch (color) {
		case "Red":
			return RED_COLOR;
		case "Green":
			return GREEN_COLOR;
		case "Blue":
			return BLUE_COLOR;
		case "Yellow":
			return YELLOW_COLOR;
		case "Cyan":
			return CYAN_COLOR;
		case "Magenta":
			return MAGENTA_COLOR;
		default:
			return WHITE_COLOR;
		}
	}

	public void setActionBarVisible(boolean visible) {
		if (visible)
			getActionBar().show();
		else
			getActionBar().hide();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void saveStringPrefs(String key, String value) {
		// commit writes synchronously, so the value is on disk before the next load.
		prefs().edit().putString(key, value).commit();
	}

	public String loadStringPrefs(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public void saveBoolPrefs(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public boolean loadBoolPrefs(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public void saveIntPrefs(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	/**
	 * name.jpg in the app's external files folder.
	 */
	public File getSDPrivateFile(String name) {
		return new File(getExternalFilesDir(null), name + ".jpg");
	}

	/**
	 * name.jpg in the public Pictures folder under the application name, or null when that
	 * folder can't be made.
	 */
	public File getSDPictureFile(String name) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				applicationName);
		// mkdirs runs only when the folder is missing. If it fails, callers get null.
		if (!dir.isDirectory() && !dir.mkdirs())
			return null;
		return new File(dir, name + ".jpg");
	}

	private File getSDFile(String name, boolean inPictures) {
		return inPictures ? getSDPictureFile(name) : getSDPrivateFile(name);
	}

	/**
	 * The picture name.jpg, from the public Pictures folder or the private one; null when it
	 * can't be read.
	 */
	public Bitmap loadBitmap(String name, boolean inPictures) {
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(getSDFile(name, inPictures).getAbsolutePath());
	}

	/**
	 * The picture name.jpg as an 8-bit BGR Mat (or gray when color is false); empty when missing.
	 */
	public Mat loadMat(String name, boolean inPictures, boolean color) {
		// imread returns an empty Mat for a missing file, so callers check empty() rather than
		// null.
		return Imgcodecs.imread(getSDFile(name, inPictures).getAbsolutePath(),
				color ? Imgcodecs.IMREAD_COLOR : Imgcodecs.IMREAD_GRAYSCALE);
	}

	private File getPngFile(String name, boolean inPictures) {
		String path = getSDFile(name, inPictures).getAbsolutePath();
		// The four characters of ".jpg" are cut off and ".png" is appended. For example,
		// ".../mask.jpg" becomes ".../mask.png".
		return new File(path.substring(0, path.length() - 4) + ".png");
	}

	/**
	 * Writes the one-channel mask as name.png, lossless, beside the pictures.
	 */
	public void savePngMask(Mat mask, String name, boolean inPictures) {
		// PNG keeps the label values exactly (0 to 3 in the tests). A JPEG would blur them into
		// neighbouring values.
		Imgcodecs.imwrite(getPngFile(name, inPictures).getAbsolutePath(), mask);
	}

	/**
	 * The private name.png mask, or null when there is none.
	 */
	public Mat loadPngMask(String name) {
		File file = getPngFile(name, false);
		if (!file.exists())
			return null;
		// The mask is read as grayscale so it comes back with one channel, the way it was written.
		return Imgcodecs.imread(file.getAbsolutePath(), Imgcodecs.IMREAD_GRAYSCALE);
	}

	public void savePicture(Mat mat, String name) {
		// imwrite chooses the JPEG encoder from the .jpg extension.
		Imgcodecs.imwrite(getSDPictureFile(name).getAbsolutePath(), mat);
	}

	public void deleteFileFromPublicSD(String name) {
		File file = getSDPictureFile(name);
		// The file is null when the Pictures folder cannot be made, and then there is nothing to
		// delete.
		if (file != null)
			file.delete();
	}
}
