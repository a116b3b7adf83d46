/*
 * Holds app-wide settings as static fields: a blur mode flag, a pager speed, default filter
 * strengths, bilateral filter sizes, numeric codes for feature detectors, descriptor extractors
 * and matchers, and the zoom view's display type and zoom limit. The non-final fields are shared
 * mutable state, so a change made in one place is seen by every reader.
 */
package com.caldenex.portraitlens;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class CommonFeatures {

    public static boolean BLUR_GAUSS = true;
    
    public static int AUTO_PAGER_SPEED = 1000;
    
    public static final int BLUR_KOEFF = 40;
    public static final int GRIP_KOEFF = 20;
    public static final int SATUR_KOEFF = 50;
    public static final int BILAT_KOEFF = 30;

    public static final int BILAT_SIZE = 11;
    public static final int BILAT_SIZE_MAX = 25;

    public static final int FAST_FEATURE_DETECTOR = 1;
    public static final int STAR_FEATURE_DETECTOR = 2;
    public static final int SIFT_FEATURE_DETECTOR = 3;
    public static final int SURF_FEATURE_DETECTOR = 4;
    public static final int ORB_FEATURE_DETECTOR = 5;
    public static final int MSER_FEATURE_DETECTOR = 6;
    public static final int GOOD_FEATURES_TO_TRACK_DETECTOR = 7;
    public static final int GOOD_FEATURES_TO_TRACK_DETECTOR_WITH_HARRIS = 8;
    public static final int SIMPLE_BLOB_DETECTOR = 9;
    public static final int DENSE_FEATURE_DETECTOR = 10;
    public static final int BRISK_FEATURE_DETECTOR = 11;

    /**
     * Extractor codes start again at 1, so the same number has different meanings among detectors
     * and extractors, and a caller must know which list a code belongs to.
     */
    public static final int SIFT_DESCRIPTOR_EXTRACTOR = 1;
    public static final int SURF_DESCRIPTOR_EXTRACTOR = 2;
    public static final int ORB_DESCRIPTOR_EXTRACTOR = 3;
    public static final int BRIEF_DESCRIPTOR_EXTRACTOR = 4;

    /**
     * FLANN-based is 1 and brute force is 2, so the matcher codes do not follow the order they are
     * listed in.
     */
    public static final int DESCRIPTOR_MATCHER_BRUTEFORCE = 2;
    public static final int DESCRIPTOR_MATCHER_FLANNBASED = 1;
    public static final int DESCRIPTOR_MATCHER_BRUTEFORCE_L1 = 3;
    public static final int DESCRIPTOR_MATCHER_BRUTEFORCE_HAMMING = 4;
    public static final int DESCRIPTOR_MATCHER_BRUTEFORCE_HAMMINGLUT = 5;
    public static final int DESCRIPTOR_MATCHER_BRUTEFORCE_SL2 = 6;
    
    public static ImageViewTouchBase.DisplayType IMAGE_VIEW_DISPLAY_TYPE = ImageViewTouchBase.DisplayType.FIT_TO_SCREEN;
    
    public static int MAX_ZOOM_SIZE = 400;

}
