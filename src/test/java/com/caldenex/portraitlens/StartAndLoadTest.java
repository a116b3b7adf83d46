package com.caldenex.portraitlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, a photo from the gallery or the camera, and a start with the last image.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoadTest {

	/**
	 * The device's media provider: for an app targeting API 22 the platform hands a camera intent's
	 * file output to its scan; this one hands the file uri back unchanged.
	 */
	public static class MediaScan extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	/** Lets page changes and their scroll animation finish. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void setCamera(boolean exists) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, exists);
	}

	/** The view's bitmap pixel at (x, y) as fractions of its size. */
	static int pixel(ImageView view, float x, float y) {
		Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bmp.getPixel((int) (bmp.getWidth() * x), (int) (bmp.getHeight() * y));
	}

	static boolean reddish(int c) {
		return Color.red(c) > Color.blue(c) + 60;
	}

	/** A horizontal drag across the view's middle, as a finger would do it. */
	static void drag(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		TestApp.idle();
	}

	/** What a loaded photo leaves behind, from the gallery or the camera. */
	private static void assertLoaded(MainActivity activity) {
		assertTrue(activity.getSDPrivateFile("obj_mini").isFile());
		Mat mask = activity.loadPngMask("mask");
		Core.MinMaxLocResult mm = Core.minMaxLoc(mask);
		assertEquals(2, mm.minVal, 0);
		assertEquals(2, mm.maxVal, 0);
		assertEquals(activity.miniBmpWidth, mask.cols());
		// page 0: the red disc in the middle of a blue photo
		SrcFragment src = TestApp.src(activity);
		assertTrue(reddish(pixel(src.ivSrcImage, 0.5f, 0.5f)));
		assertFalse(reddish(pixel(src.ivSrcImage, 0.05f, 0.05f)));
		// save menu rebuilt, and the portrait page's list follows it
		assertTrue(activity.save_string.size() >= 2);
		assertEquals(activity.save_string.size(), TestApp.dst(activity).spinnerSave.getAdapter().getCount());
		// the mask page shows the photo, and the app has moved on to it
		MaskFragment mask1 = TestApp.mask(activity);
		assertTrue(reddish(pixel(mask1.ivMaskImage, 0.5f, 0.5f)));
		assertFalse(reddish(pixel(mask1.ivMaskImage, 0.05f, 0.05f)));
		assertEquals(1, activity.mPager.getCurrentItem());
	}

	@Test
	public void startShowsThreeLinkedPagesWithControlsOff() {
		setCamera(false);
		MainActivity activity = TestApp.start(false);
		ActionBar bar = activity.getActionBar();
		assertEquals(3, activity.mPager.getAdapter().getCount());
		assertEquals(3, bar.getTabCount());
		assertEquals(0, activity.mPager.getCurrentItem());
		// no camera, no camera button
		assertFalse(TestApp.src(activity).btnCameraIntent.isEnabled());
		assertTrue(TestApp.src(activity).btnGalleryIntent.isEnabled());

		// a swipe to the left goes on a page, but not while paging is off
		int w = activity.mPager.getWidth();
		assertTrue(w > 0);
		activity.mPager.setPagingEnabled(false);
		drag(activity.mPager, w * 0.9f, w * 0.2f);
		settle();
		assertEquals(0, activity.mPager.getCurrentItem());
		activity.mPager.setPagingEnabled(true);
		drag(activity.mPager, w * 0.9f, w * 0.2f);
		settle();
		assertEquals(1, activity.mPager.getCurrentItem());
		assertEquals(1, bar.getSelectedNavigationIndex());
		activity.mPager.setPagingEnabled(false);
		activity.mPager.setCurrentItem(0);
		settle();
		assertEquals(0, bar.getSelectedNavigationIndex());
		activity.mPager.setPagingEnabled(true);

		bar.selectTab(bar.getTabAt(1));
		settle();
		assertEquals(1, activity.mPager.getCurrentItem());
		MaskFragment mask = TestApp.mask(activity);
		assertFalse(mask.btnObjBrush.isEnabled());
		assertFalse(mask.btnBkgBrush.isEnabled());
		assertFalse(mask.btnOkMask.isEnabled());

		activity.mPager.setCurrentItem(2);
		settle();
		assertEquals(2, bar.getSelectedNavigationIndex());
		DstFragment dst = TestApp.dst(activity);
		assertFalse(dst.spinnerFilter.isEnabled());
		assertFalse(dst.spinnerFavorite.isEnabled());
		assertFalse(dst.spinnerSave.isEnabled());
		assertFalse(dst.btnShare.isEnabled());
	}

	@Test
	public void galleryPhotoLoadsAndUnreadableResultsWarn() throws Exception {
		MainActivity activity = TestApp.start(false);
		String error = activity.getString(R.string.warning_error_load_gallery);

		File text = File.createTempFile("notes", ".jpg");
		Files.write(text.toPath(), "not a picture".getBytes());
		TestApp.pickPhoto(activity, text);
		TestApp.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		TestApp.pickPhoto(activity, new File(text.getParent(), "missing.jpg"));
		TestApp.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		// a media uri that no provider answers
		TestApp.pickPhoto(activity, Uri.parse("content://media/external/images/media/1"));
		TestApp.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestApp.src(activity).srcImageCreated);
		assertEquals(0, activity.mPager.getCurrentItem());
		ShadowToast.reset();

		TestApp.loadPhoto(activity, TestApp.photo(400, 300));
		assertLoaded(activity);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void cameraShotLoadsLikeAGalleryPhoto() throws Exception {
		setCamera(true);
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		MainActivity activity = TestApp.start(false);
		SrcFragment src = TestApp.src(activity);
		assertTrue(src.btnCameraIntent.isEnabled());
		src.btnCameraIntent.performClick();
		Intent shot = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(activity.getSDPictureFile(activity.shotFileName).getAbsolutePath(), out.getPath());
		// the camera app writes the photo there and returns no data, or data without a uri
		for (Intent data : new Intent[] { new Intent(), null }) {
			Files.copy(TestApp.photo(400, 300).toPath(), new File(out.getPath()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, data);
			TestApp.waitFor(() -> src.srcImageCreated && !TestApp.busy());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommonFeatures.AUTO_PAGER_SPEED));
			assertLoaded(activity);
		}
	}

	@Test
	public void newStartShowsLastPhotoAndMaskAndCarriesOn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("showHint", false).commit();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		TestApp.idle();
		MainActivity activity = first.get();
		// larger than the screen, so the miniature is scaled down and the save list offers more
		TestApp.loadPhoto(activity, TestApp.photo(1600, 1200));
		MaskFragment mask = TestApp.mask(activity);
		// an object stroke across the disc, with the brush kept on until its lines are in
		mask.btnObjBrush.performLongClick();
		TestApp.stroke(mask, 0.4f, 0.5f, 0.6f, 0.5f);
		TestApp.waitFor(() -> {
			Mat m = activity.loadPngMask("mask");
			return m != null && Core.minMaxLoc(m).minVal == 1;
		});
		mask.btnObjBrush.performClick();
		first.pause().stop().destroy();

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestApp.idle();
		assertTrue(TestApp.src(again).srcImageCreated);
		assertTrue(reddish(pixel(TestApp.src(again).ivSrcImage, 0.5f, 0.5f)));
		assertEquals(activity.save_string, again.save_string);
		again.mPager.setCurrentItem(1);
		settle();
		MaskFragment mask2 = TestApp.mask(again);
		// the stroke shows the disc in its own colours, the rest blended toward white
		int c = pixel(mask2.ivMaskImage, 0.5f, 0.5f);
		assertTrue(Color.red(c) > 180 && Color.green(c) < 100);
		assertTrue(Color.green(pixel(mask2.ivMaskImage, 0.5f, 0.4f)) > 100);

		// cut
		assertTrue(mask2.btnOkMask.isEnabled());
		mask2.btnOkMask.performClick();
		DstFragment dst = TestApp.dst(again);
		TestApp.waitFor(() -> dst.last_save_path != null);
		settle();
		assertEquals(2, again.mPager.getCurrentItem());
		assertTrue(dst.spinnerFilter.isEnabled());
		int before = pixel(dst.ivDstImage, 0.05f, 0.05f);
		// filter: the colour favourite greys the background
		dst.spinnerFavorite.setSelection(3);
		TestApp.waitFor(() -> pixel(dst.ivDstImage, 0.05f, 0.05f) != before);
		int after = pixel(dst.ivDstImage, 0.05f, 0.05f);
		assertTrue(Math.abs(Color.blue(after) - Color.red(after)) < Math.abs(Color.blue(before) - Color.red(before)));

		// save at screen size
		dst.spinnerSave.setSelection(0);
		TestApp.idle();
		assertEquals(again.getString(R.string.warning_save_portrait), ShadowToast.getTextOfLatestToast());
		File saved = dst.last_save_path;
		assertFalse(saved.getName().startsWith("~"));
		assertEquals(again.getSDPictureFile("x").getParentFile(), saved.getParentFile());
		Bitmap bmp = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(again.miniBmpWidth, bmp.getWidth());

		// save at the photo's full size
		assertTrue(saved.delete());
		ShadowToast.reset();
		dst.spinnerSave.setSelection(again.save_int.indexOf(99));
		TestApp.waitFor(() -> !TestApp.busy() && ShadowToast.shownToastCount() == 1);
		bmp = BitmapFactory.decodeFile(dst.last_save_path.getPath());
		assertEquals(1600, bmp.getWidth());
		assertEquals(1200, bmp.getHeight());
	}
}
