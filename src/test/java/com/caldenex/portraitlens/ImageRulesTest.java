package com.caldenex.portraitlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** Rules of the image code: filter kernel and pass sizes, the portrait's recompute and soft edge. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

	@Before
	public void loadOpenCv() {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/** A w x h BGR Mat of random grey-blue 10x10 blocks. */
	private static Mat blocks(int w, int h) {
		Random r = new Random(3);
		Mat m = new Mat(h, w, CvType.CV_8UC3);
		for (int y = 0; y < h; y += 10)
			for (int x = 0; x < w; x += 10)
				m.submat(y, y + 10, x, x + 10).setTo(new Scalar(r.nextInt(256), r.nextInt(200), 40));
		return m;
	}

	private static Mat square(int side) {
		Mat m = Mat.zeros(100, 100, CvType.CV_8UC1);
		m.submat(50 - side / 2, 50 - side / 2 + side, 50 - side / 2, 50 - side / 2 + side).setTo(new Scalar(255));
		return m;
	}

	private static double diff(Mat a, Mat b) {
		return Core.norm(a, b, Core.NORM_INF);
	}

	private static int at(Mat m, int y, int x) {
		return (int) m.get(y, x)[0];
	}

	@Test
	public void filterSizesFollowTheirExamples() {
		// changeScaleMask with coeffDiag 1000: scale 75 gives 13 dilations (a point grows to 27x27),
		// scale 25 gives 11 erosions (60x60 shrinks to 38x38), scale 50 a plain copy.
		Mat dst = new Mat();
		ImgFilters.changeScaleMask(square(1), dst, 75, 1000);
		assertEquals(27 * 27, Core.countNonZero(dst));
		ImgFilters.changeScaleMask(square(60), dst, 25, 1000);
		assertEquals(38 * 38, Core.countNonZero(dst));
		ImgFilters.changeScaleMask(square(60), dst, 50, 1000);
		assertEquals(60 * 60, Core.countNonZero(dst));

		// setGrip: grip 50 with coeffDiag 1000 erodes 25 passes, grip 0 still one.
		assertEquals(25, ImgFilters.setGrip(square(60), dst, 50, 1000));
		assertEquals(10 * 10, Core.countNonZero(dst));
		assertEquals(1, ImgFilters.setGrip(square(60), dst, 0, 1000));
		assertEquals(58 * 58, Core.countNonZero(dst));

		// blurOrSharp with coeffDiag 400: 25 blurs with 5x5 (two Gaussian passes reach 4 pixels),
		// 75 sharpens with a 5x5 unsharp mask (a dark halo 2 pixels out), 50 leaves src alone.
		Mat dot = Mat.zeros(41, 41, CvType.CV_32F);
		dot.put(20, 20, 1);
		Mat m = dot.clone();
		ImgFilters.blurOrSharp(m, 50, 400);
		assertEquals(0, diff(m, dot), 0);
		ImgFilters.blurOrSharp(m, 25, 400);
		assertTrue(m.get(20, 24)[0] > 0);
		assertEquals(0, m.get(20, 25)[0], 0);
		m = dot.clone();
		ImgFilters.blurOrSharp(m, 75, 400);
		assertTrue(m.get(20, 20)[0] > 1);
		assertTrue(m.get(20, 22)[0] < 0);
		assertEquals(0, m.get(20, 23)[0], 0);

		// bilatFilter: value 50 with coeffDiag 600 gives sigma 11; coeffBilatSize 1 one pass of
		// diameter 11, 2 one of 23, 3 three passes at 13 then one with the diameter from the sigma.
		Mat src = blocks(60, 40);
		for (int coeff = 1; coeff <= 3; coeff++) {
			Mat got = src.clone();
			ImgFilters.bilatFilter(got, 50, 600, coeff);
			Mat want = src.clone(), tmp = new Mat();
			for (int j = 0; j < (coeff == 3 ? 3 : 0); j++) {
				Imgproc.bilateralFilter(want, tmp, 13, 11, 11);
				tmp.copyTo(want);
			}
			Imgproc.bilateralFilter(want, tmp, coeff == 3 ? 0 : coeff * 11 + coeff - 1, 11, 11);
			assertEquals("coeffBilatSize " + coeff, 0, diff(got, tmp), 0);
		}
	}

	@Test
	public void pencilSketchAndAutoToneUseTheNativeBlends() {
		// Light left half, dark right half. Sketch with blur 20 (a 21 box): flat parts dodge to
		// near white, the dark side of the edge stays dark: 60 * 256 / (256 - 128) = 120.
		Mat src = new Mat(60, 60, CvType.CV_8UC3, new Scalar(200, 200, 200));
		src.submat(0, 60, 30, 60).setTo(new Scalar(60, 60, 60));
		Mat m = src.clone();
		ImgFilters.pencilSketch(m, 0, 100);
		assertEquals(0, diff(m, src), 0);
		ImgFilters.pencilSketch(m, 20, 100);
		assertEquals(254, at(m, 30, 2));
		assertEquals(251, at(m, 30, 57));
		assertEquals(120, at(m, 30, 30));
		// Blend 50: half sketch, half colour.
		m = src.clone();
		ImgFilters.pencilSketch(m, 20, 50);
		assertEquals(156, at(m, 30, 57));

		// autoTone overlays the mean's inverted hue at a fixed lightness: grey stays about grey,
		// a blue cast is pulled toward neutral.
		Mat grey = new Mat(10, 10, CvType.CV_8UC3, new Scalar(128, 128, 128));
		ImgBlend.autoTone(grey);
		for (double v : grey.get(5, 5))
			assertEquals(128, v, 2);
		Mat blue = new Mat(10, 10, CvType.CV_8UC3, new Scalar(200, 150, 100));
		ImgBlend.autoTone(blue);
		double[] p = blue.get(5, 5);
		assertTrue(p[0] < 200 && p[2] > 100 && p[0] - p[2] < 70);
	}

	@Test
	public void portraitRecomputesOnlyChangedSettings() {
		Mat mask = Mat.zeros(80, 120, CvType.CV_8UC1);
		mask.submat(0, 80, 0, 60).setTo(new Scalar(255));
		FiltersSetting fs = new FiltersSetting();
		PortraitImage pi = new PortraitImage(blocks(120, 80), mask, fs);
		assertFalse(pi.computePicture());
		Mat plain = pi.getPicture().clone();
		// The level counts only while auto level is on.
		fs.setLevelOrigProgress(40);
		assertFalse(pi.computePicture());
		fs.setEqualize(true);
		assertTrue(pi.computePicture());
		assertFalse(pi.computePicture());
		Mat levelled = pi.getPicture().clone();
		assertTrue(diff(levelled, plain) > 10);

		// A background change and its undo rebuild the background from the levelled image.
		fs.setBlurBkg(0);
		assertTrue(pi.computePicture());
		assertTrue(diff(pi.getPicture(), levelled) > 0);
		fs.setBlurBkg(50);
		assertTrue(pi.computePicture());
		assertEquals(0, diff(pi.getPicture(), levelled), 0);
	}

	@Test
	public void portraitEdgeIsSoftOnlyWithGrip() {
		// Grey 200 subject on the left half; brightness 25 darkens the background to 100.
		Mat mask = Mat.zeros(100, 200, CvType.CV_8UC1);
		mask.submat(0, 100, 0, 100).setTo(new Scalar(255));
		FiltersSetting fs = new FiltersSetting();
		fs.setBrightnessBkg(25);
		PortraitImage pi = new PortraitImage(new Mat(100, 200, CvType.CV_8UC3, new Scalar(200, 200, 200)), mask, fs);
		assertTrue(pi.computePicture());
		// Grip 0: a hard edge; each side is scaled by 255 * 0.0039.
		Mat pic = pi.getPicture();
		assertEquals(199, at(pic, 50, 99));
		assertEquals(99, at(pic, 50, 100));

		// Grip 100 (diagonal 224: an 11x11 Gaussian): a ramp from subject to background.
		fs.setGrip(100);
		assertTrue(pi.computePicture());
		pic = pi.getPicture();
		assertEquals(199, at(pic, 50, 10));
		assertEquals(99, at(pic, 50, 190));
		int mid = 0;
		for (int x = 80; x < 120; x++) {
			assertTrue(at(pic, 50, x + 1) <= at(pic, 50, x));
			if (at(pic, 50, x) > 110 && at(pic, 50, x) < 190)
				mid++;
		}
		assertTrue(mid >= 4);
		assertEquals(150, at(pic, 50, 100), 25);
	}
}
