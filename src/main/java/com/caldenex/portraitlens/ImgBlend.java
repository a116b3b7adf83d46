/*
 * Colour helpers for OpenCV Mats: channel extraction, bitwise inversion, a gray colour-dodge
 * handed to native code, and an automatic tone that works on per-channel means. autoTone is the
 * only caller of the private conversions, which chain BGR to XYZ to Lab and back using the sRGB
 * curve and a D65 white. All of them work on Scalar values whose val[0..2] hold B, G, R. Each
 * conversion writes into a Scalar the caller supplies instead of returning one, so the caller
 * allocates the output first. The native calls receive raw Mat addresses, so those Mats must stay
 * alive until the calls return.
 */
package com.caldenex.portraitlens;

import android.util.Log;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class ImgBlend {

    protected static final String TAG = "myLOG";

    /**
     * Indices into an HSV Mat for getHsvChannel, in OpenCV's H, S, V channel order after
     * COLOR_BGR2HSV.
     */
    public static final int HUE_CHANNEL = 0;
    public static final int SATURATE_CHANNEL = 1;
    public static final int VALUE_CHANNEL = 2;

    /**
     * Returns a new single-channel Mat copied from the given channel index; mat itself is left as
     * it was.
     */
    public static Mat getHsvChannel(Mat mat, final int channelHSV) {
        Mat result = new Mat();
        Core.extractChannel(mat, result, channelHSV);
        return result;
    }

    /**
     * Returns a new Mat with every bit flipped, so an 8-bit value v becomes 255 - v; for example
     * 40 becomes 215.
     */
    public static Mat Invert(Mat mat) {
        Mat result = new Mat();
        Core.bitwise_not(mat, result);
        return result;
    }

    /**
     * Logs around a native dodge of gray by invertedBlurred and always returns true. pencilSketch
     * converts gray to BGR right after this call, so whatever the native routine leaves in gray is
     * what is shown.
     */
    public static boolean ColorDodgeGray(Mat gray, Mat invertedBlurred) {
        Log.i(TAG, "ColorDodgeGray BEGIN");
        NativeUtils.nativeColorDodgeGray(gray.getNativeObjAddr(), invertedBlurred.getNativeObjAddr());
        Log.i(TAG, "ColorDodgeGray END");
        return true;
    }

    /**
     * Inverts the per-channel mean, replaces its Lab lightness with that of a fixed reference
     * colour while keeping its a and b, and passes the resulting BGR triple to a native overlay on
     * src. A channel mean of 100 becomes 155 after inversion. The values after the Lab round trip
     * are not clamped, so they need not lie inside 0..255.
     */
    public static void autoTone(Mat src) {

        Scalar mean = Core.mean( src );
        mean.val[0] = 255.0 - mean.val[0];
        mean.val[1] = 255.0 - mean.val[1];
        mean.val[2] = 255.0 - mean.val[2];
        // mean contains mean inverted pixel values

        Scalar corr = new Scalar( 120.0, 128.0, 130.0 );
        Scalar corrLab = new Scalar( 0.0, 0.0, 0.0 );
        Scalar meanLab = new Scalar( 0.0, 0.0, 0.0 );

        // Only the lightness of corrLab is used below; its a and b are discarded.
        bgrToLab(corr, corrLab);
        bgrToLab(mean, meanLab);
        meanLab.val[0] = corrLab.val[0];
        labToBgr(meanLab, mean);

        NativeUtils.nativeOverlayValue(src.getNativeObjAddr(), mean.val[0], mean.val[1], mean.val[2]);


    }

    /**
     * Goes through XYZ in a local Scalar, so lab is the only output written.
     */
    private static void bgrToLab(Scalar bgr, Scalar lab) {

        Scalar xyz = new Scalar( 0., 0., 0. );

        bgrToXYZ(bgr, xyz );

        XYZToLab(xyz, lab);


    }

    private static void labToBgr(Scalar lab, Scalar bgr) {

        Scalar xyz = new Scalar( 0., 0., 0. );

        labToXYZ(lab, xyz);

        XYZToBgr(xyz, bgr);

    }

    /**
     * Takes B, G, R from val[0..2], linearises each with the sRGB curve, scales it to 0..100 and
     * applies the D65 matrix. White 255,255,255 gives a linear value of 1 per channel, hence X
     * about 95.05, Y 100 and Z about 108.9.
     */
    private static void bgrToXYZ(Scalar bgr, Scalar xyz) {

        double var_R = ( bgr.val[2] / 255.0 );        //R from 0 to 255
        double var_G = ( bgr.val[1] / 255.0 );        //G from 0 to 255
        double var_B = ( bgr.val[0] / 255.0 );        //B from 0 to 255

        if ( var_R > 0.04045 )  var_R = Math.pow(((var_R + 0.055 ) / 1.055 ), 2.4);
        else                  var_R = var_R / 12.92;
        if ( var_G > 0.04045 )  var_G = Math.pow(((var_G + 0.055 ) / 1.055 ), 2.4);
        else                  var_G = var_G / 12.92;
        if ( var_B > 0.04045 )  var_B = Math.pow(((var_B + 0.055 ) / 1.055 ), 2.4);
        else                  var_B = var_B / 12.92;

        var_R = var_R * 100;
        var_G = var_G * 100;
        var_B = var_B * 100;

        // Observer. = 2°, Illuminant = D65
        xyz.val[0] = var_R * 0.4124d + var_G * 0.3576d + var_B * 0.1805d;   // X
        xyz.val[1] = var_R * 0.2126d + var_G * 0.7152d + var_B * 0.0722d;   // Y
        xyz.val[2] = var_R * 0.0193d + var_G * 0.1192d + var_B * 0.9505d;   // Z

    }

    /**
     * Inverse of bgrToXYZ with no clamping, so XYZ outside the gamut can give channels below 0 or
     * above 255. A negative linear value takes the linear branch and is just multiplied by 12.92.
     */
    private static void XYZToBgr(Scalar xyz, Scalar bgr) {

        double var_X = ( xyz.val[0] / 100.0 );        //X from 0 to 95.047      (Observer = 2°, Illuminant = D65)
        double var_Y = ( xyz.val[1] / 100.0 );        //Y from 0 to 100.000
        double var_Z = ( xyz.val[2] / 100.0 );        //Z from 0 to 108.883

        double var_R = ( var_X *  3.2406d + var_Y * -1.5372d + var_Z * -0.4986d );
        double var_G = ( var_X * -0.9689d + var_Y *  1.8758d + var_Z *  0.0415d );
        double var_B = ( var_X *  0.0557d + var_Y * -0.2040d + var_Z *  1.0570d );

        if ( var_R > 0.0031308 ) var_R = 1.055 * Math.pow(var_R, 0.4166666666666667) - 0.055;
        else                     var_R = 12.92 * var_R;
        if ( var_G > 0.0031308 ) var_G = 1.055 * Math.pow(var_G, 0.4166666666666667) - 0.055;
        else                     var_G = 12.92 * var_G;
        if ( var_B > 0.0031308 ) var_B = 1.055 * Math.pow(var_B, 0.4166666666666667) - 0.055;
        else                     var_B = 12.92 * var_B;

        bgr.val[2] = var_R * 255.0;    // R from 0 to 255
        bgr.val[1] = var_G * 255.0;    // G from 0 to 255
        bgr.val[0] = var_B * 255.0;    // B from 0 to 255
    }

    /**
     * Normalises by the D65 white, then applies the cube-root or linear segment. The white from
     * bgrToXYZ gives ratios near 1, so L is about 100 and a and b are about 0.
     */
    private static void XYZToLab(Scalar xyz, Scalar lab) {

        double ref_X =  95.047;        //Observer= 2°, Illuminant= D65
        double ref_Y = 100.000;
        double ref_Z = 108.883;

        double var_X = xyz.val[0] / ref_X;          // X from 0 to ref_X
        double var_Y = xyz.val[1] / ref_Y;          // Y from 0 to ref_Y
        double var_Z = xyz.val[2] / ref_Z;          // Z from 0 to ref_Z

        if ( var_X > 0.008856 ) var_X = Math.pow( var_X, 0.3333333333333333 );
        else                    var_X = ( 7.787 * var_X ) + ( 16.0 / 116.0);
        if ( var_Y > 0.008856 ) var_Y = Math.pow( var_Y, 0.3333333333333333);
        else                    var_Y = ( 7.787 * var_Y ) + ( 16.0 / 116.0);
        if ( var_Z > 0.008856 ) var_Z = Math.pow( var_Z, 0.3333333333333333);
        else                    var_Z = ( 7.787 * var_Z ) + ( 16.0 / 116.0);

        lab.val[0] = ( 116.0 * var_Y ) - 16.0;
        lab.val[1] = 500.0 * ( var_X - var_Y );
        lab.val[2] = 200.0 * ( var_Y - var_Z );
    }

    private static void labToXYZ(Scalar lab, Scalar xyz) {

        // var_X and var_Z are derived from var_Y before it is cubed below, so these lines must
        // keep this order.
        double var_Y = ( lab.val[0] + 16.0 ) / 116.0;
        double var_X = lab.val[1] / 500.0 + var_Y;
        double var_Z = var_Y - lab.val[2] / 200.0;

        // The threshold is tested on the cube, which mirrors the forward test on the plain ratio
        // in XYZToLab.
        if ( Math.pow(var_Y, 3.0) > 0.008856 ) var_Y = Math.pow(var_Y, 3.0) ;
        else                       var_Y = ( var_Y - 16.0 / 116.0 ) / 7.787;
        if ( Math.pow(var_X, 3.0) > 0.008856 ) var_X = Math.pow(var_X, 3.0) ;
        else                       var_X = ( var_X - 16.0 / 116.0 ) / 7.787;
        if ( Math.pow(var_Z, 3.0) > 0.008856 ) var_Z = Math.pow(var_Z, 3.0 ) ;
        else                       var_Z = ( var_Z - 16.0 / 116.0 ) / 7.787;

        double ref_X =  95.047;    //Observer= 2°, Illuminant= D65
        double ref_Y = 100.000;
        double ref_Z = 108.883;

        xyz.val[0] = ref_X * var_X;     //ref_X =  95.047     Observer= 2°, Illuminant= D65
        xyz.val[1] = ref_Y * var_Y;     //ref_Y = 100.000
        xyz.val[2] = ref_Z * var_Z;     //ref_Z = 108.883
    }
}
