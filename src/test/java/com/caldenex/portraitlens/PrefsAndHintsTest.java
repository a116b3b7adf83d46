/*
 * Checks MainActivity's preferences dialog and its numbered training hints under Robolectric.
 * Preferences are checked three ways: the default SharedPreferences, the matching activity fields,
 * and the redrawn mask. The hint test follows the steps by their tags TrainingDialogStepN. It
 * presses buttons or sends Back, then checks which controls are locked, which pager page shows,
 * and that showHint stays off across a restart. settle() follows each action so posted main-looper
 * work runs before the next check.
 */
package com.caldenex.portraitlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Preferences and training hints.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsAndHintsTest {

	private static void settle() {
		// Advances simulated time by 500 ms so posted and delayed work on the main looper runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static PrefsDialog openPrefs(MainActivity activity) {
		// Menu item 0 opens the preferences; the lookup returns null if no dialog opened.
		shadowOf(activity).clickMenuItem(0);
		settle();
		return (PrefsDialog) activity.getSupportFragmentManager().findFragmentByTag("PrefsDialog");
	}

	@Test
	public void prefsOkStoresAndAppliesEverySettingCancelDropsThem() throws Exception {
		MainActivity activity = TestApp.start(false);
		TestApp.loadPhoto(activity, TestApp.photo(400, 300));
		MaskFragment mask = TestApp.mask(activity);
		// Colour of an unmarked part of the photo on the mask, before any change.
		int white = StartAndLoadTest.pixel(mask.ivMaskImage, 0.05f, 0.05f);

		PrefsDialog dlg = openPrefs(activity);
		assertTrue(dlg.speedOptimization.isChecked());
		dlg.speedOptimization.performClick();
		// Each click flips a checkbox; the stored values below show all three end up false.
		dlg.startAppWithLastImage.performClick();
		dlg.zoomShow.performClick();
		dlg.zoom_size_scale.setSelection(0); // 3.0
		dlg.colorMask.setSelection(2); // Green
		dlg.brushObj.setSelection(3); // Blue
		dlg.brushBkg.setSelection(4); // Yellow
		settle();
		dlg.btnOk.performClick();
		settle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("PrefsDialog"));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertFalse(prefs.getBoolean("speedOptimization", true));
		assertFalse(prefs.getBoolean("startAppWithLastImage", true));
		assertFalse(prefs.getBoolean("zoomShow", true));
		assertEquals("3.0", prefs.getString("zoom_size_scale", null));
		assertEquals("Green", prefs.getString("stringColorMask", null));
		// Brush colours are stored as the decimal string of their ARGB int, e.g. 0xff0000ff as
		// -16776961.
		assertEquals(String.valueOf(0xff0000ff), prefs.getString("brushObj", null));
		assertEquals(String.valueOf(0xffffff00), prefs.getString("brushBkg", null));
		assertFalse(activity.speedOptimization);
		assertFalse(activity.startAppWithLastImage);
		assertFalse(activity.zoomShow);
		assertEquals(3.0, activity.zoom_size_scale, 0);
		assertSame(MainActivity.GREEN_COLOR, activity.colorMask);
		assertEquals(0xff0000ff, activity.brushObj);
		assertEquals(0xffffff00, activity.brushBkg);
		// the mask is redrawn: the photo's unmarked part now blends toward green, not white
		int green = StartAndLoadTest.pixel(mask.ivMaskImage, 0.05f, 0.05f);
		assertTrue(Color.red(green) < Color.red(white) - 50);
		assertTrue(Color.blue(green) < Color.blue(white) - 50);
		assertEquals(Color.green(white), Color.green(green), 3);

		// the dialog opens on the stored settings; changes then Cancel leave them as they are
		dlg = openPrefs(activity);
		assertFalse(dlg.speedOptimization.isChecked());
		assertFalse(dlg.zoomShow.isChecked());
		assertEquals(0, dlg.zoom_size_scale.getSelectedItemPosition());
		assertEquals(2, dlg.colorMask.getSelectedItemPosition());
		assertEquals(3, dlg.brushObj.getSelectedItemPosition());
		assertEquals(4, dlg.brushBkg.getSelectedItemPosition());
		dlg.speedOptimization.performClick();
		dlg.colorMask.setSelection(0);
		dlg.brushObj.setSelection(0);
		settle();
		// Cancel drops the pending changes: neither the preferences nor the activity fields move.
		dlg.btnCancel.performClick();
		settle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("PrefsDialog"));
		assertFalse(prefs.getBoolean("speedOptimization", true));
		assertEquals("Green", prefs.getString("stringColorMask", null));
		assertEquals(String.valueOf(0xff0000ff), prefs.getString("brushObj", null));
		assertFalse(activity.speedOptimization);
		assertSame(MainActivity.GREEN_COLOR, activity.colorMask);
		assertEquals(0xff0000ff, activity.brushObj);
	}

	/** The training step showing now, by its tag. */
	private static DialogFragment step(MainActivity activity, int n) {
		// Fails when step n is absent or hidden, so each call also checks that the expected step
		// is up.
		DialogFragment dlg = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("TrainingDialogStep" + n);
		assertNotNull("step " + n, dlg);
		assertTrue("step " + n, dlg.getDialog().isShowing());
		return dlg;
	}

	private static void press(MainActivity activity, int n, int button) {
		((AlertDialog) step(activity, n).getDialog()).getButton(button).performClick();
		settle();
	}

	private static void back(MainActivity activity, int n) {
		android.app.Dialog dialog = step(activity, n).getDialog();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	private static boolean gone(MainActivity activity, int n) {
		DialogFragment dlg = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("TrainingDialogStep" + n);
		// Gone covers a removed fragment, a fragment with no dialog, and a hidden dialog.
		return dlg == null || dlg.getDialog() == null || !dlg.getDialog().isShowing();
	}

	@Test
	public void hintStepsLeadThroughThePagesAndTurningThemOffLasts() throws Exception {
		// Cleared preferences and a directly built activity start as on first use, with hints on.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.clear().commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		MainActivity activity = controller.get();
		SrcFragment src = TestApp.src(activity);
		int next = DialogInterface.BUTTON_POSITIVE;

		// page 0: step 1, then step 2 locks the controls until a photo is picked
		press(activity, 1, next);
		step(activity, 2);
		// Step 2 disables the hint button and hides the action bar until a photo loads; loading
		// closes step 2 and restores both.
		assertFalse(src.btnShowHint.isEnabled());
		assertFalse(activity.getActionBar().isShowing());
		TestApp.loadPhoto(activity, TestApp.photo(400, 300));
		assertTrue(gone(activity, 2));
		assertTrue(src.btnShowHint.isEnabled());
		assertTrue(activity.getActionBar().isShowing());
		assertEquals(0, activity.mPager.getCurrentItem());

		// step 3 leads to the mask page: steps 4, 5 (controls off), a brush, step 6, the cut, step 7
		press(activity, 3, next);
		// Step 3's Next moves the pager to item 1, the mask page.
		assertEquals(1, activity.mPager.getCurrentItem());
		press(activity, 4, next);
		step(activity, 5);
		MaskFragment mask = TestApp.mask(activity);
		assertFalse(mask.btnOkMask.isEnabled());
		// A long click on the object brush closes step 5; a plain click after the stroke brings up
		// step 6.
		mask.btnObjBrush.performLongClick();
		settle();
		assertTrue(gone(activity, 5));
		TestApp.stroke(mask, 0.4f, 0.5f, 0.6f, 0.5f);
		// The stroke's mask is written in the background, so the test waits for the saved PNG
		// before going on.
		TestApp.waitFor(() -> {
			Mat m = activity.loadPngMask("mask");
			return Core.minMaxLoc(m).minVal == 1;
		});
		mask.btnObjBrush.performClick();
		settle();
		step(activity, 6);
		mask.btnOkMask.performClick();
		DstFragment dst = TestApp.dst(activity);
		// The cut runs in the background; step 7 is expected only once last_save_path is set.
		TestApp.waitFor(() -> dst.last_save_path != null && !gone(activity, 7));
		assertTrue(gone(activity, 6));

		// step 7 leads to the portrait page and step 12, whose Next ends the hints
		press(activity, 7, next);
		// Step 7 leads to item 2, the portrait page, where step 12's Next clears showHint.
		assertEquals(2, activity.mPager.getCurrentItem());
		press(activity, 12, next);
		assertFalse(activity.showHint);

		// the hint button brings step 1 back; its Cancel, and Back on step 2, turn hints off
		activity.mPager.setCurrentItem(0);
		settle();
		src.btnShowHint.performClick();
		settle();
		assertTrue(activity.showHint);
		// Negative on step 1 turns hints off at once.
		press(activity, 1, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.showHint);
		src.btnShowHint.performClick();
		settle();
		press(activity, 1, next);
		assertFalse(src.btnShowHint.isEnabled());
		// Back on step 2 also ends the hints and undoes step 2's locks.
		back(activity, 2);
		assertTrue(gone(activity, 2));
		assertFalse(activity.showHint);
		assertTrue(src.btnShowHint.isEnabled());
		assertTrue(activity.getActionBar().isShowing());

		// off lasts across starts
		controller.pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertFalse(again.showHint);
		assertNull(again.getSupportFragmentManager().findFragmentByTag("TrainingDialogStep1"));
	}
}
