/*
 * Stand-in for org.opencv.android.Utils of OpenCV's Android SDK, whose native code can't run on
 * this JVM. Written for this project with the two members its code calls: it copies pixels
 * between a Bitmap and an 8-bit 4-channel RGBA Mat through Java arrays.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/** Fills mat (made CV_8UC4, the bitmap's size) with the bitmap's pixels as RGBA. */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] argb = new int[w * h];
		bmp.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] rgba = new byte[w * h * 4];
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			rgba[4 * i] = (byte) (c >> 16);
			rgba[4 * i + 1] = (byte) (c >> 8);
			rgba[4 * i + 2] = (byte) c;
			rgba[4 * i + 3] = (byte) (c >>> 24);
		}
		mat.create(h, w, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}

	/** Writes an 8-bit 4-channel RGBA mat of the bitmap's size into the bitmap. */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int w = mat.cols(), h = mat.rows();
		byte[] rgba = new byte[w * h * 4];
		mat.get(0, 0, rgba);
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
					| (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
		}
		bmp.setPixels(argb, 0, w, 0, 0, w, h);
	}
}
