package com.caldenex.portraitlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** The mask rules that marking and cutting rest on: stroke labels, undo, delete, the subject check and GrabCut's merge. */
@RunWith(RobolectricTestRunner.class)
public class FastMaskImageTest {

	private static final Scalar WHITE = new Scalar(255, 255, 255);

	@Before
	public void loadOpenCv() {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/** 400 x 300 BGR: blue background, red disc of radius 75 in the middle. */
	private static Mat image() {
		Mat img = new Mat(300, 400, CvType.CV_8UC3, new Scalar(200, 150, 60));
		Imgproc.circle(img, new org.opencv.core.Point(200, 150), 75, new Scalar(30, 60, 220), -1);
		return img;
	}

	private static int label(FastMaskImage m, int x, int y) {
		return (int) m.getMask().get(y, x)[0];
	}

	@Test
	public void strokesUndoDeleteAndTheSubjectCheck() {
		FastMaskImage m = new FastMaskImage(image(), null, WHITE);
		assertFalse(m.isHasMask());

		// background marks alone are no subject
		m.storeToUndo();
		m.drawLine(new Point(20, 20), new Point(380, 20), false, 10);
		assertEquals(0, label(m, 200, 20));
		assertEquals(2, label(m, 200, 40));
		assertFalse(m.isHasMask());

		m.storeToUndo();
		m.drawLine(new Point(170, 150), new Point(230, 150), true, 10);
		assertEquals(1, label(m, 200, 150));
		assertTrue(m.isHasMask());

		// the preview: subject marks in their own colours, background marks faded most
		Bitmap bmp = m.matToBitmapTranslate(true);
		assertEquals(220, Color.red(bmp.getPixel(200, 150)), 8);
		assertEquals(0.2 * 200 + 0.8 * 255, Color.blue(bmp.getPixel(200, 20)), 8);
		assertEquals(0.2 * 60 + 0.8 * 255, Color.red(bmp.getPixel(200, 20)), 8);
		assertEquals(0.6 * 60 + 0.4 * 255, Color.red(bmp.getPixel(200, 40)), 8);

		// undo takes back only the last stroke; with it the only subject mark is gone
		m.restoreFromUndo();
		assertEquals(2, label(m, 200, 150));
		assertEquals(0, label(m, 200, 20));
		assertFalse(m.isHasMask());

		m.drawLine(new Point(170, 150), new Point(230, 150), true, 10);
		m.deleteMask();
		assertEquals(0, Core.countNonZero(m.get255Mask()));
		assertEquals(2, label(m, 200, 20));
		assertFalse(m.isHasMask());

		// a stored mask counts as a subject only with a foreground label in it
		Mat stored = new Mat(300, 400, CvType.CV_8UC1, new Scalar(2));
		stored.put(20, 20, 0);
		assertFalse(new FastMaskImage(image(), stored, WHITE).isHasMask());
		stored.put(150, 200, 3);
		assertTrue(new FastMaskImage(image(), stored, WHITE).isHasMask());
	}

	@Test
	public void grabCutFindsTheDiscAndKeepsTheHandMarks() {
		for (boolean sharp : new boolean[] { false, true }) {
			FastMaskImage m = new FastMaskImage(image(), null, WHITE);
			// the subject stroke reaches past the disc, a background stroke cuts into it
			m.drawLine(new Point(180, 150), new Point(300, 150), true, 6);
			m.drawLine(new Point(10, 10), new Point(390, 10), false, 6);
			m.drawLine(new Point(10, 290), new Point(390, 290), false, 6);
			m.drawLine(new Point(200, 80), new Point(200, 90), false, 6);
			m.grabcutMask(sharp);

			assertEquals(3, label(m, 150, 150));
			assertEquals(3, label(m, 200, 200));
			assertEquals(1, label(m, 200, 150));
			assertEquals(1, label(m, 290, 150));
			assertEquals(0, label(m, 200, 85));
			assertEquals(0, label(m, 100, 10));
			assertEquals(2, label(m, 50, 150));
			assertEquals(2, label(m, 350, 250));
			assertTrue(m.isHasMask());
		}

		// a subject too small to keep as a region: only its hand mark stays subject
		Mat dot = new Mat(300, 400, CvType.CV_8UC3, new Scalar(200, 150, 60));
		Imgproc.circle(dot, new org.opencv.core.Point(200, 150), 4, new Scalar(30, 60, 220), -1);
		FastMaskImage m = new FastMaskImage(dot, null, WHITE);
		m.drawLine(new Point(200, 150), new Point(200, 150), true, 4);
		m.grabcutMask(false);
		assertEquals(1, label(m, 200, 150));
		assertEquals(2, label(m, 204, 150));
		assertTrue(m.isHasMask());
	}
}
