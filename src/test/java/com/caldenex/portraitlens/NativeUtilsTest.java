/*
 * Runs NativeUtils' native image calls on Mats built in the test and checks the exact pixels, mask
 * labels or keypoints they leave. Every call takes Mats by their native addresses, so inputs are
 * built as Java Mats, passed with getNativeObjAddr(), and read back through the same Java objects.
 * The helpers pack and unpack one-row Mats so each blend formula can be checked value by value.
 */
package com.caldenex.portraitlens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** NativeUtils' public calls on small Mats of known values. */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {

	private final NativeUtils nu = new NativeUtils();

	@Before
	public void loadOpenCv() {
		// The native library must be loaded before any Mat is built; @Before repeats the load
		// ahead of every test.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/**
	 * Gives values.length / channels columns, e.g. three values as CV_8UC1 make three pixels and
	 * six as CV_8UC3 make two.
	 */
	private static Mat mat(int type, double... values) {
		Mat m = new Mat(1, values.length / CvType.channels(type), type);
		m.put(0, 0, values);
		return m;
	}

	/**
	 * Flattens row 0 into channel-interleaved order, the inverse of mat() for its one-row Mats.
	 */
	private static double[] values(Mat m) {
		double[] out = new double[(int) m.total() * m.channels()];
		for (int i = 0; i < m.cols(); i++)
			System.arraycopy(m.get(0, i), 0, out, i * m.channels(), m.channels());
		return out;
	}

	@Test
	public void pixelCallsGiveTheBlendFormulas() {
		// multipleMats: src1 * src2 * scale, rounded and saturated.
		Mat dst = new Mat();
		// 0.0039 is close to 1/256: 200*128*0.0039 = 99.84 rounds to 100, and 255*255*0.0039 =
		// 253.6 rounds to 254.
		nu.multipleMats(mat(CvType.CV_8UC1, 200, 255, 0).getNativeObjAddr(),
				mat(CvType.CV_8UC1, 128, 255, 255).getNativeObjAddr(), dst.getNativeObjAddr(), 0.0039);
		assertArrayEquals(new double[] { 100, 254, 0 }, values(dst), 0);

		// colorDodgeGray: gray * 256 / (256 - top) in place, saturated at 255.
		Mat gray = mat(CvType.CV_8UC1, 100, 200, 50);
		nu.colorDodgeGray(gray.getNativeObjAddr(), mat(CvType.CV_8UC1, 128, 255, 0).getNativeObjAddr());
		// 100*256/128 = 200; 200*256/1 = 51200 saturates to 255; a top of 0 leaves 50 as it is.
		assertArrayEquals(new double[] { 200, 255, 50 }, values(gray), 0);

		// overlayValue: per channel, 2ab/255 below 128, else 255 - 2(255-a)(255-b)/255; the colour
		// saturates to 0..255 first.
		Mat bgr = mat(CvType.CV_8UC3, 100, 200, 100, 200, 100, 200);
		nu.overlayValue(bgr.getNativeObjAddr(), 200, -30, 300);
		// First pixel, 100 against 200: 2*100*200/255 = 156.9 is kept as 156. Second pixel, 200
		// against 200: 255 - 6050/255 is kept as 232. So fractions are dropped.
		assertArrayEquals(new double[] { 156, 145, 200, 232, 0, 255 }, values(bgr), 0);
	}

	@Test
	public void grabCutKeepsTheBrightSquareAsSubject() {
		Mat img = new Mat(60, 60, CvType.CV_8UC3, new Scalar(20, 20, 20));
		Imgproc.rectangle(img, new Point(20, 20), new Point(39, 39), new Scalar(230, 230, 230), -1);
		Mat mask = new Mat(60, 60, CvType.CV_8UC1, new Scalar(Imgproc.GC_BGD));
		mask.submat(new Rect(15, 15, 30, 30)).setTo(new Scalar(Imgproc.GC_PR_FGD));
		nu.myGrabCut(img.getNativeObjAddr(), mask.getNativeObjAddr());
		// The square covers rows and columns 20..39 inside the 15..44 rectangle. Its centre and
		// corner (20, 39) stay probable foreground, the rest of the rectangle falls to probable
		// background, and (5, 5) keeps its fixed label.
		assertEquals(Imgproc.GC_PR_FGD, (int) mask.get(30, 30)[0]);
		assertEquals(Imgproc.GC_PR_FGD, (int) mask.get(20, 39)[0]);
		assertEquals(Imgproc.GC_PR_BGD, (int) mask.get(16, 16)[0]);
		assertEquals(Imgproc.GC_PR_BGD, (int) mask.get(30, 42)[0]);
		assertEquals(Imgproc.GC_BGD, (int) mask.get(5, 5)[0]);
		Mat fg = new Mat();
		Core.compare(mask, new Scalar(Imgproc.GC_PR_FGD), fg, Core.CMP_EQ);
		// 400 = 20 x 20, exactly the square's pixels.
		assertEquals(400, Core.countNonZero(fg));
	}

	@Test
	public void matchDetectFindsKeypointsInTheMask() {
		// Random grey 10x10 blocks give ORB many corners.
		Random r = new Random(7);
		Mat img = new Mat(200, 200, CvType.CV_8UC1);
		for (int y = 0; y < 200; y += 10)
			for (int x = 0; x < 200; x += 10)
				img.submat(y, y + 10, x, x + 10).setTo(new Scalar(r.nextInt(256)));
		Mat mask = Mat.zeros(200, 200, CvType.CV_8UC1);
		mask.submat(0, 200, 0, 100).setTo(new Scalar(255));
		Mat kp1 = new Mat(), kp2 = new Mat(), d1 = new Mat(), d2 = new Mat();
		// The same image goes in twice. The first result must lie inside the mask's columns 0..99;
		// the second must also reach the right half.
		nu.matchDetect(img.getNativeObjAddr(), img.getNativeObjAddr(), mask.getNativeObjAddr(),
				kp1.getNativeObjAddr(), kp2.getNativeObjAddr(), d1.getNativeObjAddr(), d2.getNativeObjAddr());

		KeyPoint[] in = new MatOfKeyPoint(kp1).toArray();
		KeyPoint[] all = new MatOfKeyPoint(kp2).toArray();
		assertTrue(in.length > 10);
		assertTrue(all.length > in.length);
		for (KeyPoint k : in)
			assertTrue(k.pt.x < 100 && k.size > 0);
		boolean right = false;
		for (KeyPoint k : all)
			right |= k.pt.x >= 100;
		assertTrue(right);
		// One 32-byte ORB descriptor per keypoint.
		assertEquals(in.length, d1.rows());
		assertEquals(all.length, d2.rows());
		assertEquals(32, d1.cols());
		assertEquals(CvType.CV_8UC1, d1.type());
	}
}
