/*
 * Keeps a per-pixel GrabCut label mask for an image, lets strokes mark sure foreground or
 * background, refines the mask with GrabCut, and renders a preview Bitmap. In the preview, each
 * label shows the image blended with the background color at a different strength. The constructor
 * prepares two faded copies of the image. drawLine changes only the mask, while grabcutMask,
 * restoreFromUndo and deleteMask also rebuild the cached preview in _imgCurr, and
 * matToBitmapTranslate reads both. A single saved mask copy backs undo, and it changes only in
 * storeToUndo.
 */
package com.caldenex.portraitlens;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class FastMaskImage {
    
    // internal color params
    private Scalar _bgdColor = new Scalar(255,255,255);

    // internal variables for rendering process
    private static final int ALPHA_BGD = 20;  // alpha for prepared image background
    private static final int ALPHA_PR_BGD = 60;  // alpha for image in pr_bgd zone
    private static final int ALPHA_PR_FGD = 80;  // alpha for image in pr_fgd zone

    
    // GrabCut algo definitions
    private static final int GC_BGD    = 0;    // background
    private static final int GC_FGD    = 1;    // foreground
    private static final int GC_PR_BGD = 2;    // most probably background
    private static final int GC_PR_FGD = 3;    // most probably foreground

    // for each width and height pixel define a mask value of what we would expect
    // mask contains values of {GC_BGD, GC_FGD, GC_PR_BGD, GC_PR_FGD}
 
    // we expect size of _maskOrig same as _imgOrig
    // this mask will be good as well to constantly adding data with drawLine()

    // main variables for our class
    private Mat _imgOrig; // original image
    /**
     * Image faded to 20 percent toward the background color, made once in the constructor and
     * pasted over sure-background pixels.
     */
    private Mat _imgBkg; // background image with ALPHA
    /**
     * Cached preview rebuilt by updateCurrMat; strokes drawn after the last rebuild are missing
     * from it until the next one.
     */
    private Mat _imgCurr; // current image with ALPHA for visualisation
    private Mat _maskOrig; // optimal mask data
    
    /**
     * Only one level of undo: each storeToUndo call overwrites it.
     */
    private Mat _maskUndo; // mask saved for undo
    /**
     * True once the mask holds any label other than background or probable background, as found by
     * isMaskZeros, or after a foreground stroke.
     */
    private boolean _hasMask; // indicator of real data in _maskOrig


    /**
     * Both Mats are kept by reference, so drawLine and grabcutMask write straight into the mask
     * Mat the caller passed in.
     */
    FastMaskImage(Mat imgOrig, Mat mask, Scalar bgdColor)
    {
        _imgOrig = imgOrig;
        _imgBkg = new Mat(_imgOrig.size(), _imgOrig.type());
        _imgOrig.copyTo(_imgBkg);
        // _bgdColor must be set before the setAlphaToMat calls, because they blend toward it.
        this._bgdColor = bgdColor;
        this.setAlphaToMat(_imgBkg, ALPHA_BGD);
        
        _imgCurr = new Mat(_imgOrig.size(), _imgOrig.type());
        _imgOrig.copyTo(_imgCurr);
        // The 60 percent start matches what updateCurrMat gives probable-background pixels, so a
        // fresh preview of an all probable-background mask equals a rebuilt one.
        this.setAlphaToMat(_imgCurr, ALPHA_PR_BGD);
        
        _hasMask = false;
        
        if ( mask != null )
        {
            _maskOrig = mask;
            // A supplied mask holding only background and probable-background labels counts as
            // empty.
            _hasMask = !isMaskZeros();
        }
        else
        {
            _maskOrig = new Mat(_imgOrig.size(), CvType.CV_8UC1);
            _maskOrig.setTo( new Scalar(GC_PR_BGD) );
            _hasMask = false;
        }

        _maskUndo = new Mat(_maskOrig.size(), _maskOrig.type());
        _maskOrig.copyTo(_maskUndo);
    }

    /**
     * Returns true when no pixel has a label other than GC_BGD or GC_PR_BGD. It zeroes
     * probable-background pixels, turns any nonzero left into 255, and counts them. For labels {2,
     * 0, 1} the zeroing gives {0, 0, 1}, one nonzero pixel, so the result is false. A mask with
     * only background strokes gives true, since GC_BGD is already 0.
     */
    public boolean isMaskZeros()
    {
        Mat output255MaskMat = _maskOrig.clone();

        Mat maskMat = new Mat(_maskOrig.size(), _maskOrig.type());
        Core.inRange(_maskOrig, new Scalar(GC_PR_BGD), new Scalar(GC_PR_BGD), maskMat );
        output255MaskMat.setTo(new Scalar(0), maskMat);
        output255MaskMat.setTo(new Scalar(255), output255MaskMat);

        int countNonZeroPixels = Core.countNonZero(output255MaskMat);
        if ( countNonZeroPixels < 1 )
            return true;

        return false;
    }

    /**
     * Blends in place as pixel * a + background * (1 - a), with a = newAlpha / 100. With newAlpha
     * 20, a channel value of 200 and a background of 255 give 40 + 204 = 244.
     */
    private void setAlphaToMat(Mat OriginalMat, int newAlpha)
    {
        // blend the image with the background color
        double percentOfALPHA = newAlpha / 100.0;

        Mat CompoMat = new Mat(OriginalMat.size(), OriginalMat.type());
        CompoMat.setTo(_bgdColor);

        Core.addWeighted(OriginalMat,  percentOfALPHA, CompoMat, (1.0 - percentOfALPHA), 0.0, OriginalMat);
    }

    /**
     * Call before an edit to make it undoable. restoreFromUndo leaves the saved copy in place, so
     * restoring twice gives the same mask.
     */
    public void storeToUndo()
    {
        _maskOrig.copyTo(_maskUndo);
    }

    public void restoreFromUndo()
    {
        _maskUndo.copyTo(_maskOrig);
        _hasMask = !isMaskZeros();
        
        this.updateCurrMat();
    }

    /**
     * Returns a copy, so the caller's edits leave the held mask unchanged.
     */
    public Mat getMask()
    {  
        Mat temp = new Mat(_maskOrig.size(), _maskOrig.type());
        _maskOrig.copyTo(temp);
        return temp;
    }

    /**
     * 255 marks pixels labeled sure or probable foreground, or any label other than 0 and 2; all
     * other pixels become 0. It serves as the copy mask for pasting original colors.
     */
    public Mat get255Mask()
    {  
        Mat temp = new Mat(_maskOrig.size(), _maskOrig.type());
        _maskOrig.copyTo(temp);
        
        Mat maskMat = new Mat(_maskOrig.size(), _maskOrig.type());
        Core.inRange(_maskOrig, new Scalar(GC_PR_BGD), new Scalar(GC_PR_BGD), maskMat );
        temp.setTo(new Scalar(0), maskMat);
        temp.setTo(new Scalar(255), temp);

        return temp;
    }

    /**
     * The undo copy is left as it was, so restoreFromUndo can bring the cleared labels back.
     */
    public void deleteMask()
    {
        _maskOrig.setTo( new Scalar(GC_PR_BGD) );
        _hasMask = false;
        updateCurrMat();
    }

    public boolean isHasMask()
    {
        return _hasMask;
    }

    /**
     * Foreground strokes write GC_FGD and others write GC_BGD, brushSize px thick. The preview is
     * not redrawn here. Only a foreground stroke sets _hasMask.
     */
    public void drawLine(Point from, Point to, boolean foreground, int brushSize)
    {
        // Converts Android integer points to OpenCV points for Imgproc.line.
        org.opencv.core.Point from_vec = new org.opencv.core.Point(from.x, from.y);
        org.opencv.core.Point to_vec = new org.opencv.core.Point(to.x, to.y);
        
        if (foreground)
            Imgproc.line(_maskOrig, from_vec, to_vec, new Scalar(GC_FGD), brushSize);
        else
            Imgproc.line(_maskOrig, from_vec, to_vec, new Scalar(GC_BGD), brushSize);

        if (!_hasMask && foreground)
            _hasMask = true;
    }

    /**
     * Full-quality preview: the whole image at 60 percent, then original colors wherever
     * get255Mask is set. bmpMat must match _imgOrig in size and type.
     */
    private void setAlphaGrabCutToMat(Mat bmpMat)
    {
        // blend the whole image with the background color
        double percentOfALPHA = 0.6;
        Mat compoMat = new Mat(bmpMat.size(), bmpMat.type());
        compoMat.setTo(_bgdColor);
        Core.addWeighted(_imgOrig,  percentOfALPHA, compoMat, (1.0 - percentOfALPHA), 0.0, bmpMat);

        // paste orig colors in foreground via mask
        _imgOrig.copyTo(bmpMat, get255Mask());
    }

    /**
     * Rebuilds _imgCurr from the mask. Probable background stays at the 60 percent blend, probable
     * foreground gets 80 percent, sure background gets the 20 percent _imgBkg, and sure foreground
     * gets the original. The inRange sets are disjoint, so the paste order does not change the
     * result.
     */
    private void updateCurrMat()
    {        
        Mat compoMat = new Mat(_imgOrig.size(), _imgOrig.type());
        compoMat.setTo(_bgdColor);
        
        Mat bmpTmpMat = new Mat(_imgOrig.size(), _imgOrig.type());
        
        
        // Reused for each label test, since each inRange call overwrites it.
        Mat bmpTmpMask = new Mat(_maskOrig.size(), _maskOrig.type());

        
        double percentOfALPHA = 0.6;

        // fill bkg by grabCut value
        Core.addWeighted(_imgOrig,  percentOfALPHA, compoMat, (1.0 - percentOfALPHA), 0.0, _imgCurr);

        // fill fgd by grabCut value
        percentOfALPHA = 0.8;
        Core.addWeighted(_imgOrig,  percentOfALPHA, compoMat, (1.0 - percentOfALPHA), 0.0, bmpTmpMat);

        // paste prepared foreground
        Core.inRange(_maskOrig, new Scalar(GC_PR_FGD), new Scalar(GC_PR_FGD), bmpTmpMask);
        bmpTmpMat.copyTo(_imgCurr, bmpTmpMask);

        // paste prepared background
        Core.inRange(_maskOrig, new Scalar(GC_BGD), new Scalar(GC_BGD), bmpTmpMask);
        _imgBkg.copyTo(_imgCurr, bmpTmpMask);
                
        // paste orig colors in foreground via mask
        Core.inRange(_maskOrig, new Scalar(GC_FGD), new Scalar(GC_FGD), bmpTmpMask);
        _imgOrig.copyTo(_imgCurr, bmpTmpMask);
    }

    /**
     * The fast path starts from the cached _imgCurr and pastes only the sure labels from the
     * current mask, so strokes drawn since the last rebuild still show. The slow path ignores
     * _imgCurr and uses setAlphaGrabCutToMat.
     */
    public Bitmap matToBitmapTranslate(boolean bFastRender)
    {
        Mat bmpMat;
        Mat maskMat;

        if ( bFastRender )
        {
            bmpMat = new Mat(_imgOrig.size(), _imgOrig.type());
            _imgCurr.copyTo(bmpMat);

            maskMat = new Mat(_maskOrig.size(), _maskOrig.type());

            // paste prepared background
            Core.inRange(_maskOrig, new Scalar(GC_BGD), new Scalar(GC_BGD), maskMat);
            _imgBkg.copyTo(bmpMat, maskMat);

            // paste orig colors in foreground via mask
            Core.inRange(_maskOrig, new Scalar(GC_FGD), new Scalar(GC_FGD), maskMat);
            _imgOrig.copyTo(bmpMat, maskMat);
        }
        else
        {
            bmpMat = new Mat(_imgOrig.size(), _imgOrig.type());
            setAlphaGrabCutToMat(bmpMat);
        }
        
        Bitmap bmp=null;
        Mat tmp = new Mat(bmpMat.rows(), bmpMat.cols(), CvType.CV_8UC4);
        try {
                // Three-channel input is taken as BGR and converted to RGBA. Any other type goes
                // through the gray-to-BGRA conversion, which expects one channel.
                if(bmpMat.type() == CvType.CV_8UC3)
                {
                        Imgproc.cvtColor(bmpMat, tmp, Imgproc.COLOR_BGR2RGBA, 4);
                }
                else
                {
                        Imgproc.cvtColor(bmpMat, tmp, Imgproc.COLOR_GRAY2BGRA, 4);
                }
                // The bitmap is RGB_565, so the alpha channel of tmp is dropped.
                bmp = Bitmap.createBitmap(tmp.cols(), tmp.rows(), Bitmap.Config.RGB_565);
                Utils.matToBitmap(tmp, bmp);
        }
        catch (CvException e){}

        // Null when a CvException was thrown before createBitmap ran, so callers must check for
        // it.
        return bmp;
    }

    /**
     * Runs one GrabCut iteration seeded by the current mask. Fresh models are made on each call,
     * so nothing carries over between calls, and the rect is empty because GC_INIT_WITH_MASK does
     * not use it. Pixels GrabCut leaves in foreground are reduced to the best contours, closed,
     * and written back as probable foreground over a probable-background mask. The hand-marked
     * labels are then put back and the preview rebuilt.
     */
    public void grabcutMask(boolean bSharp) 
    {   
        Mat bgdModel = new Mat();
        Mat fgdModel = new Mat();
        Rect rect = new Rect();

        int iterCount = 1;

        // Labels from before GrabCut, kept so the hand-drawn sure labels can be restored at the
        // end.
        Mat tempMaskOrig = _maskOrig.clone();

        if ( bSharp )
        {
            // In sharp mode GrabCut sees a filtered copy and _imgOrig is left as it was. For a 640
            // x 480 image the diagonal passed is 800.
            Mat tempOrig = _imgOrig.clone();
                    
            int width = tempOrig.width();
            int height = tempOrig.height();
            double _diagImg = Math.sqrt(width*width + height*height);
            
            ImgFilters.blurOrSharp(tempOrig, 71, _diagImg);
            
            Imgproc.grabCut( tempOrig, _maskOrig, rect, bgdModel, fgdModel, iterCount, Imgproc.GC_INIT_WITH_MASK );
        }
        else
        {
            Imgproc.grabCut( _imgOrig, _maskOrig, rect, bgdModel, fgdModel, iterCount, Imgproc.GC_INIT_WITH_MASK );
        }

        // Builds a 255 mask of sure plus probable foreground as GrabCut left it.
        Mat tempMask = new Mat(_maskOrig.size(), _maskOrig.type());
        Core.inRange(_maskOrig, new Scalar(GC_FGD), new Scalar(GC_FGD), tempMask);
        Mat output255MaskMat = new Mat(_maskOrig.size(), _maskOrig.type());
        Core.inRange(_maskOrig, new Scalar(GC_PR_FGD), new Scalar(GC_PR_FGD), output255MaskMat);
        output255MaskMat.setTo(new Scalar(255), tempMask);

        output255MaskMat = writeContours(output255MaskMat);

        erazeSmallHoleInMask(output255MaskMat);
        
        // After this step only probable labels remain, so the sure labels from before GrabCut must
        // be copied back next.
        _maskOrig.setTo( new Scalar(GC_PR_BGD) );
        _maskOrig.setTo( new Scalar(GC_PR_FGD), output255MaskMat); 

        // restore the pixels the user marked by hand
        Core.inRange(tempMaskOrig, new Scalar(GC_BGD), new Scalar(GC_BGD), tempMask);
        _maskOrig.setTo(new Scalar(GC_BGD), tempMask);

        Core.inRange(tempMaskOrig, new Scalar(GC_FGD), new Scalar(GC_FGD), tempMask);
        _maskOrig.setTo(new Scalar(GC_FGD), tempMask);

        this.updateCurrMat();
    }

    /**
     * Morphological closing with a square kernel whose side is the diagonal / 150, forced odd. A
     * 1920 x 1080 image has a diagonal of 2202, giving 14 and then 15. Images with a diagonal
     * under 150 get a 1 x 1 kernel, which leaves the mask unchanged.
     */
    private void erazeSmallHoleInMask(Mat inputImage)
    {
        int width = inputImage.width();
        int height = inputImage.height();
        int myDiagImg = (int) Math.sqrt(width*width + height*height);
        int iDiag = (int)(myDiagImg/150.0);
        if ( iDiag % 2 == 0)
            iDiag += 1;
                
        // morphological closing
        Mat temp = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(iDiag,iDiag));
        Imgproc.dilate(inputImage, inputImage, temp);
        Imgproc.erode(inputImage, inputImage, temp);
    }
    
    /**
     * Keeps the best-scoring external contours and returns them filled with 255 on a zeroed mat.
     * With no contour over 100 px, the zeroed mat is returned.
     */
    private Mat writeContours(Mat bin)
    {
        // This function returns an image with the chosen contours filled
        Mat img = Mat.zeros(bin.size(), bin.type());
        
        MatOfPoint contour;
        
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>(5);
        Mat hierarchy = new Mat();
        // Only external contours are traced, so holes inside a blob are not listed separately and
        // are filled when the blob is drawn.
        Imgproc.findContours(bin, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);

        int idx;
        MatOfPoint2f m1f;
        MatOfPoint2f m2f;
        List<MatOfPoint> keptContours = new ArrayList<MatOfPoint>(5);
        double contArea;
        double normSize = 1;
        double currentSize;
        double distToCenter;

        double diagImg = Math.sqrt( bin.cols()*bin.cols() + bin.rows()*bin.rows() );
        
        Moments mCont;
        int xCenter = img.cols()/2;
        int yCenter = img.rows()/2;
        double xCont = 0;
        double yCont = 0;
        
        ArrayList<ContourComparator> arrayOfContours = new ArrayList<ContourComparator>();
        
        int i2 = 0;
        for (int i = 0; i < contours.size(); i++)
        {
            // Contours are filtered by area twice, before and after simplifying to 1 px precision,
            // since simplifying can change the area.
            if (Imgproc.contourArea(contours.get(i))>100 )
            {
                m1f = new MatOfPoint2f();
                m2f = new MatOfPoint2f(); 
                contours.get(i).convertTo(m1f, CvType.CV_32FC2);
                Imgproc.approxPolyDP( m1f, m2f, 1, true );
                contour = new MatOfPoint();
                m2f.convertTo(contour, CvType.CV_32S);
                contArea = Imgproc.contourArea(contour);
                 
                if (contArea>100)
                {
                    // keptContours holds only accepted contours, so idx values index keptContours,
                    // not contours.
                    keptContours.add(contour);
                    contour.convertTo(m1f, CvType.CV_32FC2);
                    
                    // weight the area by the distance of the centroid to the image center
                    mCont = Imgproc.moments(contour, false);
                    // Score = area / (centroid distance to the center / diagonal). An area of 5000
                    // at 0.1 scores 50000, and an area of 20000 at 0.5 scores 40000. A centroid
                    // exactly at the center gives a distance of 0 and a score of Infinity, which
                    // sorts first.
                    xCont = mCont.get_m10() / mCont.get_m00();
                    yCont = mCont.get_m01() / mCont.get_m00();
                    distToCenter = Math.sqrt( (xCont-xCenter)*(xCont-xCenter) + (yCont-yCenter)*(yCont-yCenter) );
                    distToCenter/=diagImg;
                    normSize = contArea/distToCenter;
                    
                    arrayOfContours.add(new ContourComparator(normSize,i2));
                    i2++;
                }
            }
        }

        Collections.sort(arrayOfContours);
        if (arrayOfContours.isEmpty())
            return img;
        idx = arrayOfContours.get(0).getIdx();
        normSize = arrayOfContours.get(0).getSize();
        
        // FILLED paints the inside of the contour; on a one-channel mat only the first value, 255,
        // is used.
        Imgproc.drawContours(img, keptContours, idx, new Scalar(255, 255, 255), Imgproc.FILLED);
        
        // draw further contours until one has more than 2 times less normSize than the first choice
        for (i2 = 1; i2 < arrayOfContours.size(); i2++)
        {
            currentSize = arrayOfContours.get(i2).getSize();
            // With the scores above, both contours are drawn, since 50000 / 40000 is 1.25. A next
            // score of 7500 gives 6.67 and stops the loop, and because the list is sorted, no
            // later contour is drawn.
            if ( normSize/currentSize > 2)
                break;
            
            idx = arrayOfContours.get(i2).getIdx();

            Imgproc.drawContours(img, keptContours, idx, new Scalar(255, 255, 255), Imgproc.FILLED);
        }

        return img;
    }
    
    /**
     * Pairs a score with an index into keptContours; its ordering puts the highest score first.
     */
    class ContourComparator implements Comparable<ContourComparator>
    {
        private double size;
        private int idx;

        public ContourComparator(double size, int idx)
        {
            this.size = size;
            this.idx = idx;
        }

        public double getSize()
        {
            return size;
        }

        public int getIdx()
        {
            return idx;
        }

        // sorts by size, largest first
        @Override
        public int compareTo(ContourComparator otherContour) 
        {
            if(this.getSize() > otherContour.getSize()) {
                return -1;
            } else if(this.getSize() < otherContour.getSize()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
