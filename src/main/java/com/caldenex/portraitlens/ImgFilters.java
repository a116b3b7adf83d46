/*
 * Image filters that change OpenCV Mats in place or write into a caller's Mat, mostly driven by
 * integer slider levels. Several of them share one recipe: a level becomes a fraction, is scaled
 * by coeffDiag and divided by a CommonFeatures constant, then rounded and forced odd before use as
 * a kernel size or pass count. The blending filters mix the processed image with the original by
 * level/100, and a level of 100 or more keeps the processed result alone. Morphology goes through
 * scaleMat, HSV equalisation goes through equalizeMat with ImgBlend helpers, and copyFiltersSets
 * transfers FiltersSetting values between instances.
 */
package com.caldenex.portraitlens;

import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImgFilters {


    /**
     * When src and dst are the same Mat, the work happens on a clone so the blend still sees the
     * unprocessed src, and out keeps the caller's Mat for the final copy. When they differ, dst is
     * equalized from its own current contents without first being filled from src, so it must
     * already hold the image. A level of 40 gives alpha 0.4, which is 40% equalized plus 60% src.
     */
    public static void equalizeAndBlend(Mat src, Mat dst, int level){
        Mat out = dst;
        if(src == dst)
            dst = src.clone();

        equalizeMat(dst);

        if (level < 100) {
            double alpha = (double) level / 100;
            Core.addWeighted(dst, alpha, src, (1.0 - alpha), 0.0, dst);
        }
        // write the result back when working on a copy of src
        if (dst != out)
            dst.copyTo(out);
    }

    /**
     * Same aliasing and blending scheme as equalizeAndBlend, with ImgBlend.autoTone as the
     * processing step.
     */
    public static void autotoneAndBlend(Mat src, Mat dst, int level){
        Mat out = dst;
        if(src == dst)
            dst = src.clone();

        ImgBlend.autoTone( dst );

        if (level < 100) {
            double alpha = (double) level / 100;
            Core.addWeighted(dst, alpha, src, (1.0 - alpha), 0.0, dst);
        }
        // write the result back when working on a copy of src
        if (dst != out)
            dst.copyTo(out);
    }

    /**
     * Builds a gray dodge sketch in dest, then either blends it over src by blend/100 or replaces
     * src with it. A zero blur or blend returns before any work and leaves src unchanged.
     */
    public static void pencilSketch(Mat src, int blur, int blend) {

        Mat dest = new Mat();

        if ((blur == 0) || (blend == 0)) {
            return;
        }

        Mat gray = new Mat();
        // Convert to gray scale...
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
        Mat invertedBlurred = ImgBlend.Invert(gray);

        int blurKernel = blur;
        // Box blur sizes are made odd, so 4 becomes 5.
        if (blurKernel % 2 == 0) ++blurKernel;
        Size sz = new Size(blurKernel, blurKernel);

        Imgproc.blur(invertedBlurred, invertedBlurred, sz);

        ImgBlend.ColorDodgeGray(gray, invertedBlurred);

        Imgproc.cvtColor(gray, dest, Imgproc.COLOR_GRAY2BGR);

        if (blend < 100) {
            // транслученция контура поверх цветного изображения
            double alpha = (double) blend / 100;
            double beta = 1.0 - alpha;
            Core.addWeighted(dest, alpha, src, beta, 0.0, src);
        } else {
            dest.copyTo(src);
        }
    }

    /**
     * A scale of 50 leaves dst as a copy of src. Above 50 it dilates and below 50 it erodes, with
     * a pass count of (scale-50)/50 * coeffDiag / 40, rounded and made odd. Scale 75 with
     * coeffDiag 800 gives 10, bumped to 11 dilations. Scale 25 gives -10, and since -10 % 2 is 0
     * it becomes -9, giving 9 erosions.
     */
    public static void changeScaleMask(Mat src, Mat dst, int scale, double coeffDiag) {
        double dScale, dErodeDilateSize;
        int erodeDilateSize;
        if (src != dst) {
            src.copyTo(dst);
        }

        if (scale != 50) {
            dScale = (scale - 50) / 50d;
            dErodeDilateSize = dScale * coeffDiag / 40d;
            erodeDilateSize = (int) Math.round(dErodeDilateSize);
            if (erodeDilateSize % 2 == 0) {
                erodeDilateSize += 1;
            }
            if (scale > 50) {
                scaleMat(true, src, dst, erodeDilateSize);
            } else {
                // Java's % keeps the sign, so an odd negative such as -9 passes the parity check
                // unchanged, and only its absolute value is used as the count.
                erodeDilateSize = Math.abs(erodeDilateSize);
                scaleMat(false, src, dst, erodeDilateSize);
            }
        }
    }

    /**
     * Erodes src into dst by a pass count of grip/100 * coeffDiag / GRIP_KOEFF, made odd, and
     * returns that count. A grip of 0 rounds to 0 and still yields one erosion pass.
     */
    public static int setGrip(Mat src, Mat dst, int grip, double coeffDiag) {
        double dBlur, dBlurSize;
        int blurSize;

        dBlur = grip / 100d;
        dBlurSize = dBlur * coeffDiag / CommonFeatures.GRIP_KOEFF;
        blurSize = (int) Math.round(dBlurSize);
        if (blurSize % 2 == 0) {
            blurSize += 1;
        }
        scaleMat(false, src, dst, blurSize);
        return blurSize;
    }

    /**
     * Each HSV channel becomes value*scale + offset, saturated to 0..255. A saturation of 100 with
     * saturScale 1.2 and saturOffset 10 becomes 130. src is overwritten.
     */
    public static void saturate(Mat src, double saturScale, double hueScale, double valueScale, int saturOffset, int hueOffset, int valueOffset) {
        // Mat HSV colors format
        Mat hsv = new Mat();
        Imgproc.cvtColor(src, hsv, Imgproc.COLOR_BGR2HSV);
        Mat h = new Mat();
        Core.extractChannel(hsv, h, 0);
        Mat s = new Mat();
        Core.extractChannel(hsv, s, 1);
        Mat v = new Mat();
        Core.extractChannel(hsv, v, 2);
        // apply the transform to the individual channels
        h.convertTo(h, CvType.CV_8UC1, hueScale, hueOffset);
        s.convertTo(s, CvType.CV_8UC1, saturScale, saturOffset);
        v.convertTo(v, CvType.CV_8UC1, valueScale, valueOffset);
        // combine the individual modified channels
        List<Mat> listMat = Arrays.asList(h, s, v);
        Core.merge(listMat, hsv);
        // transform back to BGR colors
        Imgproc.cvtColor(hsv, src, Imgproc.COLOR_HSV2BGR);
    }

    /**
     * A value of 50 is neutral: below it the image blurs, above it the image sharpens, with
     * strength (value-50)/50 * coeffDiag / BLUR_KOEFF. A rounded result of -4 is even, so 1 is
     * added to give -3, and its absolute value 3 becomes the kernel size.
     */
    public static void blurOrSharp(Mat src, int value, double coeffDiag) {
        double dBlur, dBlurSize;
        int blurSize;
        int valueOriginal = 50;
        if (value == valueOriginal) {
            return;
        }

        dBlur = (value - valueOriginal) / (double) valueOriginal;
        dBlurSize = (dBlur * coeffDiag) / CommonFeatures.BLUR_KOEFF;
        blurSize = (int) Math.round(dBlurSize);

        if (blurSize % 2 == 0) {
            blurSize += 1;
        }
        if (blurSize < 0) {
            blurSize = Math.abs(blurSize);
            if (CommonFeatures.BLUR_GAUSS) {
                Imgproc.GaussianBlur(src, src, new Size(blurSize, blurSize), 0);
                Imgproc.GaussianBlur(src, src, new Size(blurSize, blurSize), 0);
            } else {
                Imgproc.blur(src, src, new Size(blurSize, blurSize));
            }

        } else {
            Mat temp=new Mat();
            // Unsharp mask: 1.5 times src minus 0.5 times a Gaussian blur whose sigma equals the
            // kernel size. A strength that rounds to 0 becomes a 1x1 kernel.
            Imgproc.GaussianBlur(src, temp, new Size(blurSize, blurSize), blurSize);
            Core.addWeighted(src, 1.5, temp, -0.5, 0, temp);
            temp.copyTo(src);
        }

    }

    /**
     * Convolves src in place round(blurSize * coeffDiag) times with the MotionMatrix kernel for
     * the angle, each entry divided by 9, so a product under 0.5 does nothing. The loop expects
     * the kernel to be at least 9x9.
     */
    public static void motionBlur( Mat src, int blurSize, int angle, double coeffDiag) {
        // An anchor of -1,-1 means the kernel centre, and a ddepth of -1 keeps the depth of src.
        Point anchor = new Point(-1.0, -1.0);

        double delta = 0.0;
        int ddepth = -1;

        Mat mBlur = MotionMatrix.getMotionMat(angle);

        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                // mBlur was filled with data from MotionMatrix
                double[] res = mBlur.get(i, j);
                res[0] = res[0]/9 ;
                mBlur.put(i, j, res);
            }
        }

        int iterations = (int) Math.round(blurSize * coeffDiag);

        for (int i = 0; i < iterations; i++) {
            Imgproc.filter2D(src, src, ddepth, mBlur, anchor, delta, Core.BORDER_REPLICATE);
        }

    }

    /**
     * size serves as both sigmaColor and sigmaSpace and comes from value/100 * coeffDiag /
     * BILAT_KOEFF, made odd. sizeBilat is the filter diameter: coeffBilatSize rounded, times
     * BILAT_SIZE, then made odd.
     */
    public static void bilatFilter(Mat src, int value, double coeffDiag, double coeffBilatSize) {
        double dBilat, dBilatSize;
        int size, sizeBilat;

        dBilat = value / 100d;
        dBilatSize = (dBilat * coeffDiag) / CommonFeatures.BILAT_KOEFF;
        size = (int) Math.round(dBilatSize);
        if (size % 2 == 0) {
            ++size;
        }
        sizeBilat = (int) Math.round(coeffBilatSize);
        sizeBilat *= CommonFeatures.BILAT_SIZE;
        if (sizeBilat % 2 == 0) {
            ++sizeBilat;
        }
        // bilateralFilter cannot run in place, so each pass writes into tmp and copies back to
        // src.
        Mat tmp = new Mat(src.size(), src.type());

        // large kernels are applied as several passes with a kernel of 13
        if (sizeBilat > CommonFeatures.BILAT_SIZE_MAX) {
            int i = sizeBilat / CommonFeatures.BILAT_SIZE;
            for (int j=0; j < i; j++) {
                Imgproc.bilateralFilter(src, tmp, 13, size, size);
                tmp.copyTo(src);
            }
            // The remainder can be 0, and OpenCV then derives the diameter from sigmaSpace.
            sizeBilat = sizeBilat % CommonFeatures.BILAT_SIZE;
        }

        Imgproc.bilateralFilter(src, tmp, sizeBilat, size, size);
        tmp.copyTo(src);

    }


    /**
     * flag true dilates and false erodes, each pass with a 3x3 rectangle. Zero passes leaves dst
     * as a plain copy of src.
     */
    private static void scaleMat(boolean flag, Mat src, Mat dst, int erodeDilateSize) {
        Size size = new Size(3,3);
        src.copyTo(dst);

        for (int i = 0; i < erodeDilateSize; i++) {
            if (flag) {
                Imgproc.dilate(dst, dst, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, size));
            } else {
                Imgproc.erode(dst, dst, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, size));
            }
        }

    }

    /**
     * Equalizes only the V histogram and leaves hue and saturation as they were, converting src in
     * place to HSV and back.
     */
    private static void equalizeMat(Mat src){
        // Convert BGR to HSV
        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2HSV);
        Mat h = ImgBlend.getHsvChannel( src, ImgBlend.HUE_CHANNEL );
        Mat s = ImgBlend.getHsvChannel( src, ImgBlend.SATURATE_CHANNEL );
        Mat v = ImgBlend.getHsvChannel( src, ImgBlend.VALUE_CHANNEL );

        Imgproc.equalizeHist(v, v);

        List<Mat> listMat = Arrays.asList(h, s, v);
        Core.merge(listMat, src);

        Imgproc.cvtColor(src, src, Imgproc.COLOR_HSV2BGR);
    }

    /**
     * Copies each listed value from fs_from into fs_to through its setter; the source is the first
     * argument.
     */
    public static void copyFiltersSets(FiltersSetting fs_from, FiltersSetting fs_to) {
        fs_to.setEqualize(fs_from.getEqualize());
        fs_to.setToneOrig(fs_from.getToneOrig());
        fs_to.setLevelOrigProgress(fs_from.getLevelOrigProgress());
        fs_to.setToneOrigProgress(fs_from.getToneOrigProgress());
        fs_to.setScale(fs_from.getScale());
        fs_to.setGrip(fs_from.getGrip());
        fs_to.setToneObj(fs_from.getToneObj());
        fs_to.setToneBkg(fs_from.getToneBkg());
        fs_to.setSaturObj(fs_from.getSaturObj());
        fs_to.setSaturBkg(fs_from.getSaturBkg());
        fs_to.setBrightnessObj(fs_from.getBrightnessObj());
        fs_to.setBrightnessBkg(fs_from.getBrightnessBkg());
        fs_to.setBlurObj(fs_from.getBlurObj());
        fs_to.setBlurBkg(fs_from.getBlurBkg());
        fs_to.setBilatObj(fs_from.getBilatObj());
        fs_to.setBilatBkg(fs_from.getBilatBkg());
        fs_to.setMotionBlurValue(fs_from.getMotionBlurValue());
        fs_to.setMotionBlurAngle(fs_from.getMotionBlurAngle());
        fs_to.setPencilBlurObj(fs_from.getPencilBlurObj());
        fs_to.setPencilBlurBkg(fs_from.getPencilBlurBkg());
        fs_to.setPencilBlendObj(fs_from.getPencilBlendObj());
        fs_to.setPencilBlendBkg(fs_from.getPencilBlendBkg());
    }
}
