/*
 * Renders a stylized portrait in stages from a source picture and a subject mask, writing
 * intermediate JPEGs to a cache folder and the result to a public folder. compute runs mask
 * preparation, then object and background filtering, then alpha blending, then assembly, and each
 * stage runs only if no earlier one set the error flag. The stages share the grip and alpha masks
 * and the computed sizes through fields, and hand images to one another through named cache files
 * rather than in memory. setMask, setPaths and, for content URIs, the context must be set before
 * compute, which releases the mask.
 */
package com.caldenex.portraitlens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import static org.opencv.core.Core.add;
import static org.opencv.core.Core.merge;
import static org.opencv.imgproc.Imgproc.putText;
import static org.opencv.core.Core.subtract;
import static org.opencv.imgcodecs.Imgcodecs.imread;
import static org.opencv.imgproc.Imgproc.GaussianBlur;
import static org.opencv.imgproc.Imgproc.INTER_AREA;
import static org.opencv.imgproc.Imgproc.INTER_LINEAR;
import static org.opencv.imgproc.Imgproc.blur;
import static org.opencv.imgproc.Imgproc.cvtColor;
import static org.opencv.imgproc.Imgproc.resize;

public class SavedImage {
	public Context context;
	private double _diagImgMax;
	/**
	 * _mask is the subject mask at its incoming size; _gripMask marks the pixels copied straight
	 * from the object image into the final portrait.
	 */
	private Mat _mask = null, _gripMask;
	/**
	 * Source picture scaled to _maxSize, with optional equalize and autotone applied; the object
	 * and background chains each start from a clone of it.
	 */
	Mat _imgOrigCorr;
	private double _resolution, _minResolution;
	public static final int MAX_BLURRED_RESOLUTION = 3000000;
	private static final int MAX_ALPHA_RESOLUTION = 3000000;
	SavedImage() {}
	private static final String OBJ_MAX_FILENAME = "objMAX", OBJ_MIN_FILENAME = "objMIN",
			BKG_MAX_FILENAME = "bkgMAX", BKG_MIN_FILENAME = "bkgMIN",
			ALPHA_FILENAME = "alphaMAX";
	private static final int TO_PRIVATE = 1, TO_CACHE = 2, TO_PUBLIC = 3, TO_ABSOLUTE = 4;
	private Uri _img_file_uri;
	private String _path_private, _path_cache, _path_public;
	private String _applicationName = "";
	private boolean _errorSaving = false;
	private int _scaleOrigin;
	private String _portrait_name = "portrait";
	private double _originResolution, _diagScreen, _scale_orig_to_max_resolution, _scale_max_to_min_resolution;
	private Size _maxSize, _alphaSize;
	private FiltersSetting _fSet;
	private Mat _alphaMask;

	/**
	 * Values under 100 are read as multiples of 1048576 pixels, so 2 gives 2097152; larger values
	 * are taken as pixel counts. The result is capped at 3000000, and because both caps are equal
	 * _minResolution ends up the same as _resolution.
	 */
	SavedImage(Uri img_file_uri, int scaleOrigin, int resolution) {
		_img_file_uri = img_file_uri;
		_scaleOrigin = scaleOrigin;
		if (resolution < 100)
			_resolution = 1048576 * resolution;
		else
			_resolution = resolution;
		if (_resolution > MAX_BLURRED_RESOLUTION)
			_resolution = MAX_BLURRED_RESOLUTION;
		if (_resolution < MAX_ALPHA_RESOLUTION)
			_minResolution = _resolution;
		else
			_minResolution = MAX_ALPHA_RESOLUTION;
		_fSet = new FiltersSetting();
	}
	public void setFiltersSetting(FiltersSetting fSet) {
		ImgFilters.copyFiltersSets(fSet, _fSet);
	}
	public void setMask(Mat mask) {
		_mask = mask;

	}
	public void setApplicationName(String name) {
		_applicationName = name;
	}
	public boolean savingWithError() {
		return _errorSaving;
	}
	// Scale order:
	// _scaleOrigin
	// _scale_orig_to_max_resolution
	// screen
	// _scale_max_to_min_resolution
	private void setScaleMetrix(int w, int h) {
		// Inputs are the mask size. Example: a 1000x750 mask with _scaleOrigin 4 gives an origin
		// of 12000000 pixels, and with a 3000000 target _scale_orig_to_max_resolution is 2, which
		// later selects area interpolation for shrinking.
		_diagScreen = Math.sqrt(w * w + h * h);
		_originResolution = w * h * _scaleOrigin * _scaleOrigin;
		_scale_orig_to_max_resolution = Math.sqrt(_originResolution / _resolution);
		_scale_max_to_min_resolution = Math.sqrt(_resolution / _minResolution);
	}
	// Pathways order: private cache public
	public void setPaths(String path_private, String path_cache, String path_public) {
		_path_private = path_private;
		_path_cache = path_cache;
		_path_public = path_public;
	}
	public void setPictureName(String filename) {
		_portrait_name = filename;
	}
	public void compute() {
		maskProcessing();
		if (!_errorSaving) {
			imgProcessing();
			if (!_errorSaving) {
				alphaProcessing();
				if (!_errorSaving) {
					portraitAssembling();
				}
			}
		}
	}

	private void maskProcessing() {
		setScaleMetrix(_mask.cols(), _mask.rows());
		changeScaleMask();
		if (!_errorSaving) {
			setGripAlphaMask();
			// The mask is released only after both derived masks exist, so running compute again
			// needs a fresh setMask.
			_mask.release();
			_mask = new Mat();
		}
	}
	private void changeScaleMask() {
		try {
			ImgFilters.changeScaleMask(_mask, _mask, _fSet.getScale(), _diagScreen);
		} catch (OutOfMemoryError error) {
			_errorSaving = true;
		}
	}
	private void setGripAlphaMask() {
		try {
			_gripMask = new Mat();
			_alphaMask = new Mat();

			// With no grip the whole mask is pasted hard from the object image and the alpha mask
			// is all zero, so no blended band exists.
			if  (_fSet.getGrip() == 0) {
				_gripMask = _mask.clone();
				_alphaMask = Mat.zeros(_mask.size(), _mask.type());
			} else {
				// setGrip fills _gripMask and returns the kernel size used to soften the mask, so
				// the width of the softened edge follows the grip setting.
				int iGrip = ImgFilters.setGrip(_mask, _gripMask, _fSet.getGrip(), _diagScreen);

				if (CommonFeatures.BLUR_GAUSS)
					GaussianBlur(_mask, _mask, new Size(iGrip, iGrip), 0);
				else
					blur(_mask, _mask, new Size(iGrip, iGrip));

				// Zeroing alpha wherever the grip mask is set leaves alpha only in the soft band
				// around the grip. alphaProcessing blends that band, and portraitAssembling then
				// lays the hard object over it.
				_alphaMask = _mask.clone();
				_alphaMask.setTo(new Scalar(0), _gripMask);
			}
		} catch (OutOfMemoryError error) {
			_errorSaving = true;
		}
	}

	private void imgProcessing() {
		computeOrig();
		if (!_errorSaving) {
			processObj();
			if (!_errorSaving)
				processBkg();
		}
	}

	private void setMinMaxSize(int w, int h) {
		// Example: a 4000x3000 picture at 3000000 pixels gives scale 2, a 2000x1500 _maxSize and a
		// diagonal of 2500. The aspect ratio is kept, and the scale can be below 1, which enlarges
		// small pictures.
		double scale = Math.sqrt(w * h / _resolution);
		_maxSize = new Size(w / scale, h / scale);
		_diagImgMax = Math.sqrt(w * w / scale / scale + h * h / scale / scale);
		scale = Math.sqrt(w * h / _minResolution);
		_alphaSize = new Size(w / scale, h / scale);
	}

	private void computeOrig() {
		try {
			Mat origMat = new Mat();
			try {
				origMat = readImageFromUri(_img_file_uri);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A source that can't be opened or read fails the save.
			if (origMat == null || origMat.empty()) {
				_errorSaving = true;
				return;
			}

			setMinMaxSize(origMat.cols(), origMat.rows());

			// The choice uses the ratio derived from the mask, not from the picture just read:
			// area interpolation when shrinking, linear otherwise.
			int method = (_scale_orig_to_max_resolution > 1) ? INTER_AREA : INTER_LINEAR;
			// Resizing is skipped when either side already matches the target.
			if (!((origMat.cols() == _maxSize.width) || (origMat.rows() == _maxSize.height))) {
				resize(origMat, origMat, _maxSize, 0, 0, method);
			}

			// The clone is made first so the filters below can blend from the unfiltered origMat
			// into _imgOrigCorr.
			_imgOrigCorr = origMat.clone();

			if (_fSet.getEqualize())
				ImgFilters.equalizeAndBlend(origMat, _imgOrigCorr, _fSet.getLevelOrigProgress());

			if (_fSet.getToneOrig())
				ImgFilters.autotoneAndBlend(origMat, _imgOrigCorr, _fSet.getToneOrigProgress());

			origMat.release();
		} catch (OutOfMemoryError error) {
			_errorSaving = true;
		}
	}

	//Processing of the object
    private void processObj() {
        try {
            // Filter order matters: pencil sketch, then colour, then bilateral, then blur or
            // sharpen, each working on the result of the one before.
            Mat objMat = _imgOrigCorr.clone();

            ImgFilters.pencilSketch(objMat, _fSet.getPencilBlurObj(), _fSet.getPencilBlendObj());
            saturateMat(objMat, _fSet.getSaturObj(), _fSet.getToneObj(), _fSet.getBrightnessObj());

            if (!_errorSaving) {
                bilateral(objMat, _fSet.getBilatObj());

                if (!_errorSaving) {
                    try {
                        ImgFilters.blurOrSharp(objMat, _fSet.getBlurObj(), _diagImgMax);
                    } catch (OutOfMemoryError error) {
                        _errorSaving = true;
                    }

                    if (!_errorSaving) {
                        // The full-size object goes to the cache for assembly; the copy at
                        // _alphaSize below is used only for blending the soft band.
                        saveImage(objMat, OBJ_MAX_FILENAME, TO_CACHE);
                    }

                    //Save object smaller to apply alpha

                    if (!_errorSaving) {
                        int method = (_scale_max_to_min_resolution > 1) ? INTER_AREA : INTER_LINEAR;
                        resize(objMat, objMat, _alphaSize, 0, 0, method);
                        saveImage(objMat, OBJ_MIN_FILENAME, TO_CACHE);

                        objMat.release();
                    }
                }

            }

        } catch (OutOfMemoryError error) {
            _errorSaving = true;
        }
    }


	//Processing of the background
	private void processBkg() {
		try {
			Mat bkgMat = _imgOrigCorr.clone();

			// Same chain as the object with the background settings, plus motion blur before blur
			// or sharpen; motion blur is skipped when its value is 0.
			ImgFilters.pencilSketch(bkgMat, _fSet.getPencilBlurBkg(), _fSet.getPencilBlendBkg());
			saturateMat(bkgMat, _fSet.getSaturBkg(), _fSet.getToneBkg(), _fSet.getBrightnessBkg());

			if (!_errorSaving) {

				bilateral(bkgMat, _fSet.getBilatBkg());

				if (!_errorSaving) {
					motionBlur(bkgMat);
					try {
						ImgFilters.blurOrSharp(bkgMat, _fSet.getBlurBkg(), _diagImgMax);
					} catch (OutOfMemoryError error) {_errorSaving = true;}

					if (!_errorSaving) {
						saveImage(bkgMat, BKG_MAX_FILENAME, TO_CACHE);
					}

					// Saving background in the smaller size to apply alpha
					if (!_errorSaving) {
						int method = (_scale_max_to_min_resolution > 1) ? INTER_AREA : INTER_LINEAR;
						resize(bkgMat, bkgMat, _alphaSize, 0, 0, method);
						saveImage(bkgMat, BKG_MIN_FILENAME, TO_CACHE);
						bkgMat.release();
					}
				}
			}
		} catch (OutOfMemoryError error) {
			_errorSaving = true;
		}
	}

	private void motionBlur(Mat mat) {
		if (_fSet.getMotionBlurValue() != 0) {
			try {
				// The last argument is the ratio of image diagonal to screen diagonal, which
				// scales the screen-based setting to the image size.
				ImgFilters.motionBlur(mat, _fSet.getMotionBlurValue(), _fSet.getMotionBlurAngle(), _diagImgMax / _diagScreen);
			} catch (OutOfMemoryError error) {
				_errorSaving = true;
			}
		}
	}

	private void saturateMat(Mat mat, int satur, int tone, int brightness) {
		double dSatur, dTone, dBrightness;
		// Slider values are divided by 50, so 50 becomes 1.0 and 100 becomes 2.0.
		dSatur = satur / 50.;
		dTone = tone / 50.;
		dBrightness = brightness / 50.;
		ImgFilters.saturate(mat, dSatur, dTone, dBrightness, 0, 0, 0);
	}

	private void bilateral(Mat mat, int bilat) {
		if (bilat != 0) {
			try {
				// The arguments scale the filter by the ratio of the screen and image diagonals.
				// With a 2500 image diagonal and a 1250 screen diagonal, the third argument is
				// 1250 and the fourth is 2.
				ImgFilters.bilatFilter(mat, bilat, _diagScreen / _diagImgMax * 2 * _diagScreen, _diagImgMax / _diagScreen);
			} catch (OutOfMemoryError error) {
				_errorSaving = true;
			}
		}
	}

	private void putWaterMark(Mat alpha) {
		String  logo =        _applicationName,
				subLogo =     "Free version";

		double  minFont = 1.0,  maxFont = 15.0;
		double  fontScale = minFont;
		int     thickness = 7;
		int     lineType = 3;
		int[] baseline = new int[1];

		// The origin x is 15 plus up to a tenth of the width, and y falls between 10% and 90% of
		// the height, picked at random on each call.
		Point beginLogo = new Point((15 + alpha.cols()/10.0 * Math.random()),
				(alpha.rows()/10.0 + (alpha.rows()*.9 - alpha.rows()/10.0) * Math.random()));
		int maxTextLineSize = alpha.cols() - ((int) beginLogo.x);
		Size textsize   = new Size(100, 100);
		// The font scale steps down from 15 by 0.5 until the logo fits the width to the right of
		// the origin; if no size fits, 1.0 is kept.
		for (double fontDelta = maxFont; fontDelta > 0; fontDelta -= 0.5) {
			textsize = Imgproc.getTextSize(logo, lineType,
					fontDelta, thickness, baseline);
			if (textsize.width < maxTextLineSize) {
				fontScale = fontDelta;
				break;
			}
		}

		putText(alpha, logo, beginLogo, lineType,
				fontScale, new Scalar( 255 ), thickness);

		// The second line is drawn one text height lower, at half the font scale.
		beginLogo.y += textsize.height;

		putText(alpha, subLogo, beginLogo, lineType,
				fontScale / 2, new Scalar( 255 ), 4);
	}

	private void alphaProcessing() {
		try {
			// Read object and background images
			Mat objAlphaImg = readImage(OBJ_MIN_FILENAME, TO_CACHE, ".jpg");

			Mat bkgAlphaImg = readImage(BKG_MIN_FILENAME, TO_CACHE, ".jpg");
			if (_errorSaving)
				return;

			// The alpha mask is brought to the small blending size; both small images were saved
			// at _alphaSize, so the sizes agree.
			resize(_alphaMask, _alphaMask, _alphaSize, 0, 0, INTER_LINEAR);

			Mat alpha255, tmpObj, tmpBkg;
			List<Mat> lRgb = new ArrayList<Mat>(3);
			lRgb.add(_alphaMask);
			lRgb.add(_alphaMask);
			lRgb.add(_alphaMask);

			int nAlphaChannels = 3;
			Mat alphaRgb = new Mat(_alphaMask.size(), CvType.CV_8UC(nAlphaChannels));

			// Three copies of the mask give a weight for each channel, matching the three-channel
			// colour images.
			merge(lRgb, alphaRgb);

			// Inverted alpha (255 - alpha) inside the mask
			alpha255 = new Mat(alphaRgb.size(), alphaRgb.type(), Scalar.all(255));

			// 255 is reduced only where alpha is non-zero, so outside the band the background
			// keeps weight 255. Example: alpha 64 gives a background weight of 191 and an object
			// weight of 64.
			subtract(alpha255, alphaRgb, alpha255, _alphaMask);

			tmpBkg = new Mat(bkgAlphaImg.size(), bkgAlphaImg.type());

			// Native multiplication of the matrices
			NativeUtils.nativeMultipleMats(bkgAlphaImg.getNativeObjAddr(), alpha255.getNativeObjAddr(), tmpBkg.getNativeObjAddr(), 0.0039);

			// The factor 0.0039 is about 1/255, which turns the 0 to 255 weights into fractions;
			// the object and background products each go into their own temporary.
			tmpObj = new Mat(objAlphaImg.size(), objAlphaImg.type());

			NativeUtils.nativeMultipleMats(objAlphaImg.getNativeObjAddr(), alphaRgb.getNativeObjAddr(), tmpObj.getNativeObjAddr(), 0.0039);

			// The sum of the weighted background and object overwrites the small background image.
			add(tmpBkg, tmpObj, bkgAlphaImg);

			tmpBkg.release();
			tmpObj.release();
			alpha255.release();

			lRgb.clear();

			//copy non-zero part of alpha to the background
			bkgAlphaImg.copyTo(bkgAlphaImg, _alphaMask);

			//resize to the size for saving
			resize(bkgAlphaImg, bkgAlphaImg, _maxSize, 0, 0, INTER_LINEAR);
			// _alphaMask stays at _maxSize after this, and portraitAssembling relies on that when
			// it pastes alphaMAX.
			resize(_alphaMask, _alphaMask, _maxSize, 0, 0, INTER_LINEAR);

			// Let's generate a copy to release the other mats
			Mat tmpbkgmat = new Mat();
			// Copying through the mask into a fresh Mat leaves zero everywhere outside the band.
			bkgAlphaImg.copyTo(tmpbkgmat, _alphaMask);
			saveImage(tmpbkgmat, ALPHA_FILENAME, TO_CACHE);
			tmpbkgmat.release();

			bkgAlphaImg.release();

		} catch (OutOfMemoryError error) {
			_errorSaving = true;
		}
	}

	private void portraitAssembling() {
		try {
			Mat alphaImg, objImg, bkgImg;

			// Layers go bottom to top: the filtered background, the blended band from alphaMAX,
			// then the object wherever the grip mask is set, so the object wins where they
			// overlap.
			bkgImg = readImage(BKG_MAX_FILENAME, TO_CACHE, ".jpg");

			alphaImg = readImage(ALPHA_FILENAME, TO_CACHE, ".jpg");
			if (_errorSaving)
				return;
			alphaImg.copyTo(bkgImg, _alphaMask);
			alphaImg.release();

			_alphaMask.release();
			_alphaMask = new Mat();

			objImg = readImage(OBJ_MAX_FILENAME, TO_CACHE, ".jpg");
			if (_errorSaving)
				return;
			// The grip mask is still at the scaled mask size and must match the full-size images
			// before it can serve as a copy mask.
			resize(_gripMask, _gripMask, _maxSize, 0, 0, INTER_LINEAR);
			objImg.copyTo(bkgImg, _gripMask);
			objImg.release();

			_gripMask.release();
			_gripMask = new Mat();

			saveImage(bkgImg, _portrait_name, TO_PUBLIC);

			bkgImg.release();
		} catch (OutOfMemoryError error) {
			_errorSaving = true;
		}
	}

	/**
	 * The folder code picks the directory; TO_ABSOLUTE matches no case, so fileName is used as
	 * given. OpenCV's imread returns an empty Mat when the file can't be read, while running out
	 * of memory returns null.
	 */
	public Mat readImage(String fileName, int folder, String ext) {
		Mat imgMat;
		fileName += ext;
		try {
			switch (folder) {
				case TO_PRIVATE:
					fileName = _path_private + File.separator + fileName;
					break;
				case TO_CACHE:
					fileName = _path_cache + File.separator + fileName;
					break;
				case TO_PUBLIC:
					fileName = _path_public + File.separator + fileName;
					break;
			}
			// The picture as stored: its EXIF orientation is written back to the saved portrait.
			imgMat = imread(fileName, Imgcodecs.IMREAD_COLOR | Imgcodecs.IMREAD_IGNORE_ORIENTATION);
		} catch (OutOfMemoryError error) {
			_errorSaving = true;
			imgMat = null;
		}

		return imgMat;
	}

	public Mat readImageFromUri(Uri imageUri) throws IOException {
		Mat imgMat = new Mat();
		// Content URIs are decoded through Android as RGBA and converted to OpenCV's BGR order,
		// and file URIs are read by path. Any other scheme returns the empty Mat, which
		// computeOrig treats as a failure.
		if (imageUri.getScheme().equals("content")) {
			Utils.bitmapToMat(getBitmapFromUri(imageUri), imgMat);
			cvtColor(imgMat, imgMat, Imgproc.COLOR_RGBA2BGR);
		} else if (imageUri.getScheme().equals("file")) {
			imgMat = readImage(imageUri.getPath(), TO_ABSOLUTE,"");
		}
		return imgMat;
	}

	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = false;
		// RGB_565 uses half the memory of ARGB_8888 per pixel, at the cost of colour depth.
		bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream stream = context.getContentResolver().openInputStream(uri);
		Bitmap bm = BitmapFactory.decodeStream(stream, null, bmpFactoryOptions);
		stream.close();
		// decodeStream returns null for data it can't decode; that becomes an IOException so the
		// caller sees a read failure.
		if (bm == null)
			throw new IOException("Can't decode " + uri);
		return bm;
	}

	/**
	 * Always writes JPEG: .jpg is appended to the name before the folder path is added in front.
	 */
	public void saveImage(Mat mat, String fileName, int folder) {
		fileName += ".jpg";
		try {
			switch (folder) {
				case TO_PRIVATE:
					fileName = _path_private + File.separator + fileName;
					break;
				case TO_CACHE:
					fileName = _path_cache + File.separator + fileName;
					break;
				case TO_PUBLIC:
					fileName = _path_public + File.separator + fileName;
					break;
			}
			// A file that can't be written fails the save as a lack of memory does.
			if (!Imgcodecs.imwrite(fileName, mat))
				_errorSaving = true;
		} catch (OutOfMemoryError error) {
			_errorSaving = true;
		}
	}
}
