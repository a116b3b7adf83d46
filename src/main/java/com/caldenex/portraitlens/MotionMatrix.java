package com.caldenex.portraitlens;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Line kernels for ImgFilters.motionBlur.
 */
public class MotionMatrix {

	/**
	 * A 9x9 CV_32F kernel of zeros with nine cells set to 1 on the line through the centre at
	 * (16 - angle) * 11.25 degrees, the line AngleImageView draws for the same position. Rows grow
	 * downwards like the view's y axis, so the kernel's line has the drawn line's direction.
	 */
	public static Mat getMotionMat(int angle) {
		Mat mat = Mat.zeros(9, 9, CvType.CV_32F);
		double a = Math.toRadians((16 - angle) * 11.25);
		double cos = Math.cos(a);
		double sin = Math.sin(a);
		for (int i = -4; i <= 4; i++) {
			// One cell per column for lines nearer horizontal, one per row for the others.
			if (Math.abs(cos) >= Math.abs(sin))
				mat.put(4 - (int)Math.round(i * sin / cos), 4 + i, 1);
			else
				mat.put(4 + i, 4 - (int)Math.round(i * cos / sin), 1);
		}
		return mat;
	}
}
