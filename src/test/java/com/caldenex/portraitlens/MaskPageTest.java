package com.caldenex.portraitlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

/** Marking subject and background on the mask page, and the cut that follows. */
@RunWith(RobolectricTestRunner.class)
public class MaskPageTest {

	/** The saved mask's label at the point given as fractions of its size. */
	private static int label(Mat m, double fx, double fy) {
		return (int) m.get((int) (fy * m.rows()), (int) (fx * m.cols()))[0];
	}

	/** As label, on the saved mask; -1 while a background save is still writing it. */
	private static int savedLabel(MainActivity a, double fx, double fy) {
		Mat m = a.loadPngMask("mask");
		return m.empty() ? -1 : label(m, fx, fy);
	}

	@Test
	public void marksAreBrushedSizedUndoneAndDeleted() throws Exception {
		MainActivity a = TestApp.start(false);
		TestApp.loadPhoto(a, TestApp.photo(400, 300));
		MaskFragment mask = TestApp.mask(a);
		assertEquals(1, a.mPager.getCurrentItem());
		assertFalse(mask.btnOkMask.isEnabled());

		// a tap gives the object brush for one stroke; the size bar replaces the buttons
		mask.btnObjBrush.performClick();
		assertEquals(View.VISIBLE, mask.sbBrushSize.getVisibility());
		assertTrue(mask.sbBrushSize.isShown());

		// dragging the size bar shows the width in a dialog; width = progress + 5
		TestApp.idle();
		SeekBar sb = mask.sbBrushSize;
		long t = SystemClock.uptimeMillis();
		float y = sb.getHeight() / 2f, x0 = sb.getPaddingLeft();
		float x = x0 + (sb.getWidth() - x0 - sb.getPaddingRight()) * 25f / sb.getMax();
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x) / 2, y, 0));
		TestApp.idle();
		SeekbarDialog dlg = (SeekbarDialog) a.getSupportFragmentManager().findFragmentByTag("SeekbarDialog");
		assertNotNull(dlg);
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		int width = sb.getProgress() + 5;
		assertTrue(width > 20);
		assertEquals("" + width, ((TextView) dlg.getView().findViewById(R.id.seekBarTxt)).getText().toString());
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
		TestApp.idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("SeekbarDialog"));

		// one subject stroke across the disc
		TestApp.stroke(mask, 0.4f, 0.5f, 0.6f, 0.5f);
		TestApp.waitFor(() -> savedLabel(a, 0.55, 0.5) == 1);
		Mat saved = a.loadPngMask("mask");
		int rows = 0;
		for (int r = 0; r < saved.rows(); r++)
			if (saved.get(r, saved.cols() / 2)[0] == 1)
				rows++;
		assertTrue("stroke " + rows + " px for width " + width, Math.abs(rows - width) <= 2);
		assertEquals(2, label(saved, 0.5, 0.1));
		// the brush went off after the stroke
		assertEquals(View.GONE, mask.zoomLayout.getVisibility());
		assertEquals(View.VISIBLE, mask.btnOkMask.getVisibility());
		assertTrue(mask.btnOkMask.isEnabled());
		assertTrue(mask.btnUndoMask.isEnabled());

		// a long press keeps the background brush on for two strokes
		mask.btnBkgBrush.performLongClick();
		TestApp.stroke(mask, 0.1f, 0.1f, 0.9f, 0.1f);
		TestApp.waitFor(() -> savedLabel(a, 0.7, 0.1) == 0);
		// the magnifier shows the photo while that brush stays on
		assertEquals(View.VISIBLE, mask.zoomLayout.getVisibility());
		assertNotNull(mask.ivZoom.getDrawable());
		TestApp.stroke(mask, 0.1f, 0.9f, 0.9f, 0.9f);
		TestApp.waitFor(() -> savedLabel(a, 0.7, 0.9) == 0);
		mask.btnBkgBrush.performLongClick();
		assertEquals(View.VISIBLE, mask.btnUndoMask.getVisibility());

		// undo takes back the last stroke only
		mask.btnUndoMask.performClick();
		TestApp.waitFor(() -> savedLabel(a, 0.7, 0.9) == 2);
		assertEquals(0, savedLabel(a, 0.7, 0.1));
		assertEquals(1, savedLabel(a, 0.55, 0.5));
		assertFalse(mask.btnUndoMask.isEnabled());

		// delete clears the whole mask
		mask.btnDeleteMask.performClick();
		TestApp.waitFor(() -> savedLabel(a, 0.55, 0.5) == 2);
		assertEquals(2, savedLabel(a, 0.7, 0.1));
		assertFalse(mask.btnOkMask.isEnabled());
	}

	@Test
	public void okCutsTheSubjectAndMovesToThePortrait() throws Exception {
		MainActivity a = TestApp.start(false);
		TestApp.loadPhoto(a, TestApp.photo(400, 300));
		MaskFragment mask = TestApp.mask(a);
		DstFragment dst = TestApp.dst(a);

		// Ok with background marks only does nothing
		mask.btnBkgBrush.performClick();
		TestApp.stroke(mask, 0.05f, 0.1f, 0.95f, 0.1f);
		TestApp.waitFor(() -> savedLabel(a, 0.5, 0.1) == 0);
		assertFalse(mask.btnOkMask.isEnabled());
		mask.btnOkMask.performClick();
		TestApp.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommonFeatures.AUTO_PAGER_SPEED));
		assertNull(dst.ivDstImage.getDrawable());
		assertEquals(1, a.mPager.getCurrentItem());

		mask.btnObjBrush.performClick();
		TestApp.stroke(mask, 0.45f, 0.5f, 0.55f, 0.5f);
		TestApp.waitFor(() -> savedLabel(a, 0.52, 0.5) == 1);

		mask.btnOkMask.performClick();
		TestApp.waitFor(() -> dst.ivDstImage.getDrawable() != null);
		Mat saved = a.loadPngMask("mask");
		assertEquals(1, label(saved, 0.52, 0.5));
		assertEquals(0, label(saved, 0.5, 0.1));
		assertEquals(3, label(saved, 0.5, 0.35));
		assertEquals(3, label(saved, 0.4, 0.6));
		assertEquals(2, label(saved, 0.1, 0.9));
		assertEquals(2, label(saved, 0.9, 0.5));

		// the cut shows the subject in its own colours and the rest faded toward white
		Bitmap shown = ((BitmapDrawable) mask.ivMaskImage.getDrawable()).getBitmap();
		int in = shown.getPixel(shown.getWidth() * 2 / 5, shown.getHeight() * 3 / 5);
		int out = shown.getPixel(shown.getWidth() / 10, shown.getHeight() * 9 / 10);
		assertTrue(Color.red(in) > 190 && Color.green(in) < 100);
		assertTrue(Color.red(out) > 120 && Color.blue(out) > 210);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommonFeatures.AUTO_PAGER_SPEED));
		assertEquals(2, a.mPager.getCurrentItem());
		assertTrue(dst.spinnerFilter.isEnabled());
	}
}
