// Stand-in written for this project. It replaces the base class of the (changed) zoomable image view
// library the project used, which can't be had; it holds only what the project's code calls.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view showing its bitmap through a base matrix (bitmap fitted into the view and centred)
 * followed by a supp matrix (the user's zoom and pan). Scale 1 is the fitted size.
 */
public class ImageViewTouchBase extends ImageView {

	public enum DisplayType { FIT_TO_SCREEN }

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	protected float mMinZoom = 1f, mMaxZoom = 4f;
	// Display matrix asked for by setImageBitmap, applied at the next fit; null means fitted.
	private Matrix mNextMatrix;
	private boolean mFitPending;
	private float mLastScale = 1f;

	public ImageViewTouchBase(Context context) {
		this(context, null);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/** Only FIT_TO_SCREEN exists, which is what the view always does. */
	public void setDisplayType(DisplayType type) {
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		setImageBitmap(bm, null, -1, -1);
	}

	/** Shows bm under the given display matrix (null: fitted); -1 for a zoom limit means the default. */
	public void setImageBitmap(Bitmap bm, Matrix matrix, float minZoom, float maxZoom) {
		mMinZoom = minZoom < 0 ? 1f : minZoom;
		mMaxZoom = maxZoom < 0 ? 4f : maxZoom;
		mNextMatrix = matrix == null ? null : new Matrix(matrix);
		mFitPending = true;
		if (bm == null) setImageDrawable(null); else super.setImageBitmap(bm);
		fit();
	}

	/** A copy of the matrix mapping image pixels to view coordinates. */
	public Matrix getDisplayMatrix() {
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		return m;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	// Computes the base matrix once both the bitmap and the view size are known. After a new bitmap
	// the supp matrix is reset, or set so the display matrix is the one asked for; after a resize it is kept.
	private void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() <= 0 || getHeight() <= 0) return;
		mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		if (mFitPending) {
			mFitPending = false;
			mSuppMatrix.reset();
			if (mNextMatrix != null) {
				// supp = next * base^-1, so that supp after base gives next.
				mBaseMatrix.invert(mSuppMatrix);
				mSuppMatrix.postConcat(mNextMatrix);
				mNextMatrix = null;
			}
		}
		center();
		applyMatrix();
	}

	/** Zoom against the fitted size, rounded so matrix inversion noise does not read as a zoom. */
	protected float getScale() {
		return Math.round(rawScale() * 10000f) / 10000f;
	}

	private float rawScale() {
		float[] v = new float[9];
		mSuppMatrix.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	protected void zoomTo(float scale, float cx, float cy) {
		float f = Math.max(mMinZoom, Math.min(mMaxZoom, scale)) / rawScale();
		mSuppMatrix.postScale(f, f, cx, cy);
		center();
		applyMatrix();
	}

	protected void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
		applyMatrix();
	}

	/** Called after each change of the zoom. */
	protected void onZoomChanged(float scale) {
	}

	// Centres the image on an axis where it is smaller than the view, else keeps the view covered.
	private void center() {
		Drawable d = getDrawable();
		if (d == null) return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDisplayMatrix().mapRect(r);
		mSuppMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
	}

	private static float shift(float lo, float hi, int size) {
		if (hi - lo <= size) return (size - hi - lo) / 2;
		if (lo > 0) return -lo;
		if (hi < size) return size - hi;
		return 0;
	}

	private void applyMatrix() {
		setImageMatrix(getDisplayMatrix());
		float s = getScale();
		if (s != mLastScale) {
			mLastScale = s;
			onZoomChanged(s);
		}
	}
}
