/*
 * Builds a composite portrait from one source picture and a mask. computePicture is the entry
 * point: it resets and corrects the original, rebuilds the scaled and grip masks and the object
 * and background images as needed, and then blends object over background into _imgCurr through
 * set3D and alphaEdging. Three-channel 8-bit images are assumed by the blend. matToBitmapTranslate
 * turns either the corrected original or the composite into an ARGB bitmap.
 */
package com.caldenex.portraitlens;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Holds the original, corrected, object, background and composed images with their masks. Each
 * stage is rebuilt only when its settings differ from the last applied set in _fSetCurr; the
 * corrections of the original are applied again on every rebuild.
 */
public class PortraitImage {

	private Mat _imgOrig, _imgOrigCorr, _imgCurr, _imgObj, _imgBkg;
	private Mat _mask, _gripMask, _scaleMask;
	/**
	 * Diagonal of the image in pixels, passed to the filters so that kernel sizes follow image
	 * size; for a 3000×4000 picture it is 5000.
	 */
	private double  _diagImg;
	private FiltersSetting _fSet = null, _fSetCurr = null;
	
	/**
	 * The image and mask are stored by reference. The fresh FiltersSetting becomes the comparison
	 * base for the first computePicture.
	 */
	PortraitImage (Mat image, Mat mask, FiltersSetting fSet) {
		_imgOrig = image;
		_mask = mask;
		_fSet = fSet;
		_fSetCurr = new FiltersSetting();
		
		initImages();
	}

	private void initImages() {
	_diagImg = Math.sqrt(_imgOrig.width()*_imgOrig.width()+_imgOrig.height()*_imgOrig.height());
	_imgOrigCorr = _imgOrig.clone();

	_imgCurr = _imgOrigCorr.clone();

	_imgObj = _imgOrigCorr.clone();
			
	_imgBkg = _imgOrigCorr.clone();			

	// Both working masks start as copies of the unscaled mask, so set3D works before any scale or
	// grip change.
	_scaleMask = _mask.clone();
	
	_gripMask = _mask.clone();

	}

	public void setFiltersSetting(FiltersSetting fSet) {
		_fSet = fSet;	
	}

	public void setFiltersSettingCurr(FiltersSetting fSet) {
		_fSetCurr = fSet;	
	}
		
	public int getWidth() {return _imgObj.cols();}
	public int getHeight() {return _imgObj.rows();}

	public Mat getPicture() {return _imgCurr;}
	/**
	 * The stored picture lasts only until the next rebuild in computePicture replaces _imgCurr.
	 */
	public void setPicture(Mat setImage) {_imgCurr= setImage;}

	public void cancelOrigImage() {_imgOrigCorr = _imgOrig.clone();}

	/**
	 * Equalising and toning both write into _imgOrigCorr; when both are off, it stays as reset.
	 * computePicture calls cancelOrigImage first.
	 */
	public void computeOrig() {
		
		if (_fSet.getEqualize()) {ImgFilters.equalizeAndBlend(_imgOrig, _imgOrigCorr, _fSet.getLevelOrigProgress());}	
		
		if (_fSet.getToneOrig()) {ImgFilters.autotoneAndBlend(_imgOrig, _imgOrigCorr, _fSet.getToneOrigProgress());}	
	}	
	
	
	public boolean computePicture () {
		
		boolean result = false;
		// When no group has changed, it returns false and leaves every image untouched.
		if (origSettingChanged()||scaleSettingChanged()||objSettingChanged()||bkgSettingChanged()) 
			{				
				cancelOrigImage();

				computeOrig();
				
				// setGrip reads _scaleMask, so setScale must run first.
				if (scaleSettingChanged()){setScale(); setGrip();}	
				
				// Object and background are both derived from _imgOrigCorr, so a change to the
				// original corrections rebuilds both.
				if (objSettingChanged()||origSettingChanged()) 
					{setObjImg();
					}
				if (bkgSettingChanged()||origSettingChanged())
					{setBkgImg();
					}
				set3D();
				ImgFilters.copyFiltersSets(_fSet, _fSetCurr);
				result = true;
		}
	return result;
	}

	private void set3D() {
		double dGrip = _fSet.getGrip()/100.0;
		int iGrip = (int) Math.round(_diagImg*dGrip/CommonFeatures.GRIP_KOEFF);	
		
		Mat gaussMask = new Mat();

		if (iGrip>0) {
			// Even sizes are raised to odd because GaussianBlur requires odd kernels; for example,
			// 40 becomes 41.
			if (iGrip%2 == 0) {iGrip++;}
			if (CommonFeatures.BLUR_GAUSS) {
			Imgproc.GaussianBlur(_scaleMask, gaussMask, new Size(iGrip,iGrip), 0);
			}
			else {Imgproc.blur(_gripMask, gaussMask, new Size(iGrip, iGrip));}
		}
		else gaussMask = _scaleMask.clone();
		
		// Alpha is zeroed inside the grip mask. There, alphaEdging weights only temp, which
		// already holds the object copied in below; outside it, the blurred edge blends object
		// over background.
		gaussMask.setTo(new Scalar(0), _gripMask);
		_imgCurr = _imgBkg.clone();
		_imgObj.copyTo(_imgCurr, _gripMask);
	
		// A separate copy is needed because alphaEdging reads its background input while writing
		// dst.
		Mat temp = _imgCurr.clone();
		alphaEdging (temp, _imgObj, _imgCurr, gaussMask);
		}

	private void alphaEdging(Mat bkg, Mat obj, Mat dst, Mat alpha) {

		boolean fast = true;
		
		if (fast) {			
			// Alpha is repeated into three channels so that it can be multiplied with the colour
			// images channel by channel.
			List<Mat> lRgb = new ArrayList<Mat>(3);
			lRgb.add(alpha); lRgb.add(alpha); lRgb.add(alpha);
			Mat alphaRgb = new Mat (alpha.size(), CvType.CV_8UC3);
			Core.merge(lRgb, alphaRgb);

			Mat alpha255 = new Mat (alphaRgb.size(), alphaRgb.type(), Scalar.all(255));

			// The result is 255 minus alpha: where alpha is zero, the untouched 255 already equals
			// 255 − 0.
			Core.subtract(alpha255, alphaRgb, alpha255, alpha);
			
			Mat bkgTemp = new Mat(bkg.size(), bkg.type());
			NativeUtils.nativeMultipleMats(bkg.getNativeObjAddr(), alpha255.getNativeObjAddr(), 
					bkgTemp.getNativeObjAddr(), 0.0039);
			
			Mat objTemp = new Mat(obj.size(), obj.type());
			NativeUtils.nativeMultipleMats(obj.getNativeObjAddr(), alphaRgb.getNativeObjAddr(), 
					objTemp.getNativeObjAddr(), 0.0039);
			
			// Core.add saturates 8-bit sums at 255.
			Core.add(bkgTemp, objTemp, dst);
			alphaRgb.release(); alpha255.release(); bkgTemp.release(); objTemp.release();
		}
		else {
		double aNorm;
		double [] alphaPix = new double [0];
		double [] bPix = new double [0];
		double [] oPix = new double [0];
		double [] dPix = new double [3];

		int aRows = alpha.rows();
		int aCols = alpha.cols();	

		for (int i = 0; i<aRows; i++) {
			for (int j=0; j<aCols; j++) { 

				alphaPix = alpha.get(i, j);
				if (alphaPix[0] > 1) {
				
					bPix = bkg.get(i, j);
					oPix = obj.get(i, j);
					dPix[0] = 0; dPix[1] = 0; dPix[2] = 0;
				
					aNorm = alphaPix[0]/255.;
		
					// For example, b=100, o=200 and alpha=51 give aNorm 0.2 and a result of
					// 80+40=120.
					dPix[0] = (int)Math.round(bPix[0]*(1-aNorm) +oPix[0]*aNorm);
					if (dPix[0] > 255) dPix[0]=255;
					dPix[1] = (int)Math.round(bPix[1]*(1-aNorm) +oPix[1]*aNorm);
					if (dPix[1] > 255) dPix[1]=255;
					dPix[2] = (int)Math.round(bPix[2]*(1-aNorm) +oPix[2]*aNorm);
					if (dPix[2] > 255) dPix[2]=255;
				
					dst.put(i, j, dPix);
				}
			}
		}
		}
	}
			
	private void setScale () {

		ImgFilters.changeScaleMask(_mask, _scaleMask, _fSet.getScale(), _diagImg);
	}
	
	private void setGrip () {
		// A grip of 0 makes the grip mask an exact copy of the scaled mask.
		if (_fSet.getGrip() == 0) {_gripMask = _scaleMask.clone();
		}
		else 
		ImgFilters.setGrip(_scaleMask, _gripMask, _fSet.getGrip(), _diagImg);
	}
	
	private void setObjImg() {
	
		// Starting from _imgOrigCorr each time keeps filters from stacking across rebuilds. The
		// order is pencil, colour, bilateral and then blur.
		_imgOrigCorr.copyTo(_imgObj);
		ImgFilters.pencilSketch(_imgObj, _fSet.getPencilBlurObj(), _fSet.getPencilBlendObj());
		saturateMat (_imgObj, _imgObj, _fSet.getSaturObj(), 
				_fSet.getToneObj(), _fSet.getBrightnessObj());
		bilateral(_imgObj, _fSet.getBilatObj());
		ImgFilters.blurOrSharp(_imgObj, _fSet.getBlurObj(), _diagImg);
	}
		
	private void setBkgImg () {

		_imgOrigCorr.copyTo(_imgBkg);
		ImgFilters.pencilSketch(_imgBkg, _fSet.getPencilBlurBkg(), _fSet.getPencilBlendBkg());
		saturateMat (_imgBkg, _imgBkg, _fSet.getSaturBkg(), 
				_fSet.getToneBkg(), _fSet.getBrightnessBkg());
		bilateral(_imgBkg, _fSet.getBilatBkg());
		// Motion blur applies only to the background, before the final blur or sharpen.
		motionBlur (_imgBkg);
		ImgFilters.blurOrSharp(_imgBkg, _fSet.getBlurBkg(), _diagImg);
	}
		
	private void motionBlur(Mat mat){
		if (_fSet.getMotionBlurValue()>0) {
			ImgFilters.motionBlur(mat, _fSet.getMotionBlurValue(), 
					_fSet.getMotionBlurAngle(), 1.0);
		}
	}
	
	private void bilateral(Mat mat, int bilat){
		if (bilat > 0) 
		ImgFilters.bilatFilter(mat, bilat, _diagImg, 1.0);
	}
	
	private void saturateMat (Mat src, Mat dst, int satur, int tone, int brightness) {
	
		if (src != dst) src.copyTo(dst);

		// 50 is neutral for each value; for example, satur 75 gives 1.5 and tone 50 gives 1.0.
		// When all three are 50, the call is skipped.
		if ((satur!=50) || (tone!=50) || (brightness!=50)) {

			double dSatur = satur/50.0;
			double dTone = tone/50.0;
			double dBrightness = brightness/50.0;
	
			ImgFilters.saturate (dst, dSatur, dTone, dBrightness, 0, 0, 0);
		}
}

	public Bitmap matToBitmapTranslate(boolean orig) {

		Bitmap bmp = null;
		// cvtColor reallocates tmp to four channels, so its one-channel initial content is
		// replaced.
		Mat tmp = new Mat(_imgCurr.rows(), _imgCurr.cols(), CvType.CV_8UC1, new Scalar(4));

		if (orig) {
			try {
				// A three-channel image is converted as RGB, and any other type as grayscale.
				if (_imgOrigCorr.type() == CvType.CV_8UC3) {
					Imgproc.cvtColor(_imgOrigCorr, tmp, Imgproc.COLOR_RGB2BGRA, 4);
					}
				else {Imgproc.cvtColor(_imgOrigCorr, tmp, Imgproc.COLOR_GRAY2BGRA, 4);}
		
				bmp = Bitmap.createBitmap(tmp.cols(), tmp.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(tmp, bmp);
			} catch (CvException e) {}

		}
		else {
			try {
				if (_imgCurr.type() == CvType.CV_8UC3) {
					Imgproc.cvtColor(_imgCurr, tmp, Imgproc.COLOR_RGB2BGRA, 4);
					}
				else {Imgproc.cvtColor(_imgCurr, tmp, Imgproc.COLOR_GRAY2BGRA, 4);}
			
				bmp = Bitmap.createBitmap(tmp.cols(), tmp.rows(), Bitmap.Config.ARGB_8888);				
				Utils.matToBitmap(tmp, bmp);			
			} catch (CvException e) {}
		}		
		return bmp;
	}

	private boolean origSettingChanged() {

	// A progress value is compared only while its correction is enabled, so moving the slider of a
	// disabled correction triggers no rebuild.
	return 	(_fSet.getEqualize() != _fSetCurr.getEqualize()) ||
		(_fSet.getToneOrig() != _fSetCurr.getToneOrig()) ||
		(_fSet.getEqualize() && (_fSet.getLevelOrigProgress()!=_fSetCurr.getLevelOrigProgress())) ||
		(_fSet.getToneOrig() && (_fSet.getToneOrigProgress()!=_fSetCurr.getToneOrigProgress()));
	}

	private boolean scaleSettingChanged() {

	// A change to scale or grip rebuilds both masks.
	return 	(_fSet.getScale() != _fSetCurr.getScale()) ||
		(_fSet.getGrip() != _fSetCurr.getGrip());
	}
	
	private boolean objSettingChanged() {

	return 	(_fSet.getToneObj() != _fSetCurr.getToneObj()) ||
			(_fSet.getSaturObj() != _fSetCurr.getSaturObj()) ||
			(_fSet.getBrightnessObj() != _fSetCurr.getBrightnessObj()) ||
			(_fSet.getBlurObj() != _fSetCurr.getBlurObj()) ||
			(_fSet.getBilatObj() != _fSetCurr.getBilatObj()) ||
			(_fSet.getPencilBlurObj() != _fSetCurr.getPencilBlurObj()) ||
			(_fSet.getPencilBlendObj() != _fSetCurr.getPencilBlendObj());
	}
	
	private boolean bkgSettingChanged() {
	
	// The background group also watches the motion-blur value and angle, which have no object
	// counterpart.
	return 	(_fSet.getToneBkg() != _fSetCurr.getToneBkg()) ||
			(_fSet.getSaturBkg() != _fSetCurr.getSaturBkg()) ||
			(_fSet.getBrightnessBkg() != _fSetCurr.getBrightnessBkg()) ||
			(_fSet.getBlurBkg() != _fSetCurr.getBlurBkg()) ||
			(_fSet.getMotionBlurValue() != _fSetCurr.getMotionBlurValue()) ||
			(_fSet.getMotionBlurAngle() != _fSetCurr.getMotionBlurAngle()) ||
			(_fSet.getBilatBkg() != _fSetCurr.getBilatBkg()) ||
			(_fSet.getPencilBlurBkg() != _fSetCurr.getPencilBlurBkg()) ||
			(_fSet.getPencilBlendBkg() != _fSetCurr.getPencilBlendBkg());		
	}
}
