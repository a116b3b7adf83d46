/*
 * Drives the portrait page of a started MainActivity through its spinners and dialogs, and checks
 * the shown bitmap, stored preferences, saved files and share intents. The helpers wrap one
 * sequence: pick a spinner entry, idle the main looper, wait until TestApp reports no background
 * work, then find the dialog fragment by its tag. Every picture check compares bitmaps taken from
 * the DstFragment's image view before and after an action. Saves land in the app's folder under
 * the public Pictures directory, which saved() lists.
 */
package com.caldenex.portraitlens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The portrait page: filters, favourites, save and share. */
@RunWith(RobolectricTestRunner.class)
public class PortraitPageTest {

	static Bitmap shown(DstFragment dst) {
		return ((BitmapDrawable) dst.ivDstImage.getDrawable()).getBitmap();
	}

	/** Picks filter pos from the list and returns the dialog it opened. */
	private static DialogFragment open(MainActivity a, DstFragment dst, int pos, String tag) {
		dst.spinnerFilter.setSelection(pos);
		TestApp.idle();
		// Opening may start background work, so the fragment is looked up only once TestApp
		// reports idle.
		TestApp.waitFor(() -> !TestApp.busy());
		DialogFragment dlg = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dlg);
		assertTrue(dlg.getDialog().isShowing());
		// the panel is wide enough to drag its bars and read its buttons
		View v = dlg.getView();
		// The first seek bar must span at least a third of the display. Each button must be at
		// least as wide as its text plus its horizontal padding, so no label is cut.
		assertTrue(tag, v.findViewById(R.id.sb1).getWidth() >= a.displayWidth / 3);
		for (int id : new int[] { R.id.btnPreview, R.id.btnCancel, R.id.btnOk }) {
			Button b = (Button) v.findViewById(id);
			assertTrue(tag, b.getWidth() >= b.getPaint().measureText(b.getText().toString())
					+ b.getPaddingLeft() + b.getPaddingRight());
		}
		return dlg;
	}

	/** Moves the dialog's controls away from the current settings. */
	private static void change(DialogFragment dlg) {
		View v = dlg.getView();
		// Preview must change the picture, so each dialog type gets a control that moves its
		// effect. The last branch expects bars sb1 and sb2.
		if (dlg instanceof FilterOriginDialog)
			((CheckBox) v.findViewById(R.id.cbEqualize)).performClick();
		else if (dlg instanceof MotionBlurDialog)
			((SeekBar) v.findViewById(R.id.sb1)).setProgress(20);
		else if (dlg instanceof PencilSketchDialog)
			((Spinner) v.findViewById(R.id.pencilBkg)).setSelection(3);
		else {
			((SeekBar) v.findViewById(R.id.sb1)).setProgress(85);
			((SeekBar) v.findViewById(R.id.sb2)).setProgress(85);
		}
		TestApp.idle();
	}

	private static void press(DialogFragment dlg, int id) {
		dlg.getView().findViewById(id).performClick();
		TestApp.idle();
		// Filters may run in the background, so callers read the picture only after TestApp stops
		// being busy.
		TestApp.waitFor(() -> !TestApp.busy());
	}

	@Test
	public void eachFilterPreviewsKeepsCancelsAndGoesBack() throws Exception {
		MainActivity a = TestApp.start(false);
		DstFragment dst = TestApp.portrait(a);
		// Entry i opens tags[i]. Several entries share FilterDialog, so a tag alone does not tell
		// them apart.
		String[] tags = { "FilterOriginDialog", "FilterDialog", "MotionBlurDialog", "FilterDialog", "FilterDialog",
				"FilterDialog", "FilterDialog", "PencilSketchDialog", "FilterDialog" };
		for (int i = 0; i < tags.length; i++) {
			String tag = tags[i];
			// Each round ends with Ok, so before holds what the earlier filters left, and each
			// filter is judged against that.
			Bitmap before = shown(dst);

			// Preview runs the effect, Cancel restores the picture
			DialogFragment dlg = open(a, dst, i, tag);
			Bitmap opened = shown(dst);
			change(dlg);
			press(dlg, R.id.btnPreview);
			Bitmap preview = shown(dst);
			// Compared with opened rather than before, so a change made by merely opening the
			// dialog is not taken as the preview.
			assertFalse(tag + i, preview.sameAs(opened));
			if (i == 2) {
				// motion blur smears the background beside the subject, never the subject itself
				int cx = preview.getWidth() / 2, cy = preview.getHeight() / 2, r = preview.getHeight() / 4;
				for (int x = cx - r + 12; x < cx + r - 12; x += 4)
					assertEquals(opened.getPixel(x, cy), preview.getPixel(x, cy));
				assertNotEquals(opened.getPixel(cx - r - 12, cy), preview.getPixel(cx - r - 12, cy));
			}
			press(dlg, R.id.btnCancel);
			assertNull(a.getSupportFragmentManager().findFragmentByTag(tag));
			// Cancel must remove the fragment and restore the exact bitmap from before the dialog
			// opened, preview included.
			assertTrue(tag + i, shown(dst).sameAs(before));

			// picking the same filter again reopens it; Back cancels
			dlg = open(a, dst, i, tag);
			change(dlg);
			press(dlg, R.id.btnPreview);
			Dialog window = dlg.getDialog();
			// Back is sent as a down/up pair, as a key press arrives, and must act like Cancel.
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			TestApp.idle();
			assertNull(a.getSupportFragmentManager().findFragmentByTag(tag));
			assertTrue(tag + i, shown(dst).sameAs(before));

			// Ok keeps the effect
			dlg = open(a, dst, i, tag);
			change(dlg);
			press(dlg, R.id.btnOk);
			assertNull(a.getSupportFragmentManager().findFragmentByTag(tag));
			assertFalse(tag + i, shown(dst).sameAs(before));
		}
	}

	@Test
	public void favouritesApplyAndStoreUnderANewName() throws Exception {
		MainActivity a = TestApp.start(false);
		DstFragment dst = TestApp.portrait(a);
		assertEquals(5, dst.spinnerFavorite.getCount());

		// picking a slot applies it: "Colour" turns the background grey, the subject stays red
		assertEquals("Colour", dst.spinnerFavorite.getItemAtPosition(3));
		dst.spinnerFavorite.setSelection(3);
		// No change is pending, so the pick applies the slot without opening FavoriteDialog.
		TestApp.waitFor(() -> !TestApp.busy());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("FavoriteDialog"));
		Bitmap bmp = shown(dst);
		int bkg = bmp.getPixel(5, 5), obj = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
		// Background red within 3 of blue means grey; the subject's red stays over 100 above its
		// blue.
		assertEquals(Color.red(bkg), Color.blue(bkg), 3);
		assertTrue(Color.red(obj) > Color.blue(obj) + 100);

		// after a filter's Ok, a slot offers Save under a new name
		DialogFragment dlg = open(a, dst, 1, "FilterDialog");
		((SeekBar) dlg.getView().findViewById(R.id.sb1)).setProgress(77);
		press(dlg, R.id.btnOk);
		// After an Ok a change is pending, so picking slot 4 opens FavoriteDialog instead of
		// applying the slot.
		dst.spinnerFavorite.setSelection(4);
		TestApp.idle();
		FavoriteDialog fav = (FavoriteDialog) a.getSupportFragmentManager().findFragmentByTag("FavoriteDialog");
		assertNotNull(fav);
		EditText name = fav.getView().findViewById(R.id.editItem);
		assertEquals("Empty", name.getText().toString());
		// The name stays locked until Save; Done on the keyboard then stores the slot and closes
		// the dialog.
		assertFalse(name.isEnabled());
		fav.btnSave.performClick();
		assertTrue(name.isEnabled());
		name.setText("Mine");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestApp.idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("FavoriteDialog"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("Mine", prefs.getString("Title_4", null));
		// 77 is the bar value set above. SaturBkg 0 carries over from the Colour slot applied
		// earlier, so the whole current set is stored, not only the changed value.
		assertEquals(77, prefs.getInt("BlurObj_4", 0));
		assertEquals(0, prefs.getInt("SaturBkg_4", -1));

		// the next Ok offers the slot again; Open applies the stored set instead
		dlg = open(a, dst, 1, "FilterDialog");
		((SeekBar) dlg.getView().findViewById(R.id.sb1)).setProgress(20);
		press(dlg, R.id.btnOk);
		dst.spinnerFavorite.setSelection(4);
		TestApp.idle();
		fav = (FavoriteDialog) a.getSupportFragmentManager().findFragmentByTag("FavoriteDialog");
		// Open applies the stored set over the pending change: 77 replaces the 20 just set.
		fav.btnOpen.performClick();
		TestApp.waitFor(() -> !TestApp.busy());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("FavoriteDialog"));
		assertEquals(77, dst.filtersSet.getBlurObj());
		assertEquals(0, dst.filtersSet.getSaturBkg());
		// and with no change pending, a pick applies at once
		dst.spinnerFavorite.setSelection(0);
		TestApp.waitFor(() -> !TestApp.busy());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("FavoriteDialog"));
		// Slot 0 applies at once; 45 differs from slot 4's 0.
		assertEquals(45, dst.filtersSet.getSaturBkg());

		// the stored slot comes back on the next start
		DstFragment next = TestApp.dst(TestApp.start(false));
		assertEquals("Mine", next.spinnerFavorite.getItemAtPosition(4));
		next.spinnerFavorite.setSelection(4);
		// Read right after setSelection with no wait: the slot's values are expected in filtersSet
		// at once.
		assertEquals(77, next.filtersSet.getBlurObj());
	}

	/** The saved portraits in the public Pictures folder, the share copy "~tmp" left out. */
	private static File[] saved(MainActivity a) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				a.applicationName);
		// Names starting with ~ are dropped, so the share copy ~tmp.jpg is never counted as a
		// saved portrait.
		return dir.listFiles((d, n) -> !n.startsWith("~"));
	}

	@Test
	public void savesScreenAndOriginalSizeWithTheOrientation() throws Exception {
		MainActivity a = TestApp.start(false);
		File photo = TestApp.photo(400, 300);
		ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
		// Rotate 90 makes the 400x300 photo show as 300 wide and 400 high.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		DstFragment dst = TestApp.portrait(a, photo);
		assertEquals(2, dst.spinnerSave.getCount());
		assertEquals("Save screen image", dst.spinnerSave.getItemAtPosition(0));
		assertEquals("Save original size", dst.spinnerSave.getItemAtPosition(1));

		// the screen image: the upright miniature
		dst.spinnerSave.setSelection(0);
		TestApp.idle();
		assertEquals("Portrait saved", ShadowToast.getTextOfLatestToast());
		File[] files = saved(a);
		assertEquals(1, files.length);
		Bitmap bmp = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(300, bmp.getWidth());
		assertEquals(400, bmp.getHeight());
		// Deleting the screen save leaves the next listing with only the original-size file.
		assertTrue(files[0].delete());

		// the original size: stored as the photo is, with its orientation tag
		ShadowToast.reset();
		dst.spinnerSave.setSelection(1);
		// The original-size save ends in the background, so the wait also needs its toast.
		TestApp.waitFor(() -> !TestApp.busy() && ShadowToast.shownToastCount() == 1);
		assertEquals("Portrait saved", ShadowToast.getTextOfLatestToast());
		files = saved(a);
		assertEquals(1, files.length);
		bmp = BitmapFactory.decodeFile(files[0].getPath());
		// Stored unrotated at 400x300 with the orientation tag copied, so viewers still turn it
		// upright.
		assertArrayEquals(new int[] { 400, 300 }, new int[] { bmp.getWidth(), bmp.getHeight() });
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(files[0].getPath())
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		// the subject sits in the middle, the background is kept around it
		int obj = bmp.getPixel(200, 150), bkg = bmp.getPixel(10, 10);
		assertTrue(Color.red(obj) > Color.blue(obj) + 100);
		assertTrue(Color.blue(bkg) > Color.red(bkg) + 60);
		assertEquals(files[0], dst.last_save_path);
	}

	@Test
	public void shareSendsTheLastSavedPortrait() throws Exception {
		MainActivity a = TestApp.start(false);
		DstFragment dst = TestApp.portrait(a);

		// before any save: the current portrait's copy
		dst.btnShare.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File tmp = new File(uri.getPath());
		assertEquals("~tmp.jpg", tmp.getName());
		assertEquals(shown(dst).getWidth(), BitmapFactory.decodeFile(tmp.getPath()).getWidth());

		// after a save: that file
		dst.spinnerSave.setSelection(0);
		TestApp.idle();
		File file = saved(a)[0];
		dst.btnShare.performClick();
		send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// After a save, the stream Uri points to that file instead of the temporary copy.
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
