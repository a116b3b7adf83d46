// Stand-in written for this project. It replaces the touch-enabled zoomable image view of the
// (changed) library the project used, which can't be had; it holds only what the project's code calls.
package it.sephiroth.android.library.imagezoom;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Zoomable image view: pinch zooms about the fingers, drag pans, double tap zooms in or back to
 * fitted, each while its switch is on. Also draws line segments over the image for brush strokes.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	public interface OnScaleImageListener {
		void onScaleImageConfirmed(float scale);
	}

	public interface OnImageViewTouchSingleTapListener {
		void onSingleTapConfirmed();
	}

	public interface OnImageViewTouchScrollListener {
		void onScrollConfirmed(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	}

	public interface OnImageViewTouchScrollUpListener {
		/** isZoomUp: the image is zoomed above the fitted size. */
		void onScrollUpConfirmed(boolean isZoomUp);
	}

	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private boolean mScaleEnabled = true, mScrollEnabled = true, mDoubleTapEnabled = true;
	private boolean mScrolled;
	private OnScaleImageListener mScaleListener;
	private OnImageViewTouchSingleTapListener mSingleTapListener;
	private OnImageViewTouchScrollListener mScrollListener;
	private OnImageViewTouchScrollUpListener mScrollUpListener;
	// Segments from drawMyLine, in view coordinates: x1, y1, x2, y2 with the paint at the same index.
	private final ArrayList<float[]> mLines = new ArrayList<>();
	private final ArrayList<Paint> mLinePaints = new ArrayList<>();

	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (mScaleEnabled) zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// Double tap zooms by itself; double-tap-and-drag zooming is not wanted.
		mScaleDetector.setQuickScaleEnabled(false);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSingleTapListener != null) mSingleTapListener.onSingleTapConfirmed();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mDoubleTapEnabled) zoomTo(getScale() > 1 ? 1 : 2, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Two-finger moves belong to the pinch.
				if (e1 == null || e2.getPointerCount() > 1 || mScaleDetector.isInProgress()) return false;
				mScrolled = true;
				if (mScrollListener != null) mScrollListener.onScrollConfirmed(e1, e2, distanceX, distanceY);
				if (mScrollEnabled) panBy(-distanceX, -distanceY);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// A cancel (e.g. a parent taking the gesture) ends the drag too.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScrolled) {
			mScrolled = false;
			if (mScrollUpListener != null) mScrollUpListener.onScrollUpConfirmed(getScale() > 1);
		}
		return true;
	}

	@Override
	protected void onZoomChanged(float scale) {
		if (mScaleListener != null) mScaleListener.onScaleImageConfirmed(scale);
	}

	public void setScaleEnabled(boolean enabled) {
		mScaleEnabled = enabled;
	}

	public void setScrollEnabled(boolean enabled) {
		mScrollEnabled = enabled;
	}

	public void setDoubleTapEnabled(boolean enabled) {
		mDoubleTapEnabled = enabled;
	}

	public void setScaleImageListener(OnScaleImageListener listener) {
		mScaleListener = listener;
	}

	public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	public void setScrollMoveListener(OnImageViewTouchScrollListener listener) {
		mScrollListener = listener;
	}

	public void setScrollMoveUpListener(OnImageViewTouchScrollUpListener listener) {
		mScrollUpListener = listener;
	}

	/** Draws the segment (view coordinates) over the image until disableDraw. */
	public void drawMyLine(Point from, Point to, int color, float width) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.ROUND);
		mLines.add(new float[] { from.x, from.y, to.x, to.y });
		mLinePaints.add(paint);
		invalidate();
	}

	/** Clears all segments drawn by drawMyLine. */
	public void disableDraw() {
		mLines.clear();
		mLinePaints.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < mLines.size(); i++) {
			float[] l = mLines.get(i);
			canvas.drawLine(l[0], l[1], l[2], l[3], mLinePaints.get(i));
		}
	}
}
