/*
 * Draws a 2 px circle outline of the set diameter and color at the view's center, with a 1 px
 * cross inside it, over the normal image. The setters only store values, so changes appear on the
 * next draw.
 */
package com.caldenex.portraitlens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    private float _diameter = 10.0f;
    private int _color = Color.RED;
    private int _width = 2;
    private Paint paint = new Paint();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setDiameter(float diameter) {
	    _diameter = diameter;
	}
	
	public void setCircleColor(int color) {
	    _color = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {

	    super.onDraw(canvas);

	    paint.setColor(_color);
	    paint.setStrokeWidth(_width);
	    paint.setStyle(Style.STROKE);

	    int x = this.getWidth();
	    int y = this.getHeight();

	    canvas.drawCircle(x/2, y/2, _diameter/2, paint);

	    // cross in the center, at least 3 px per arm
	    paint.setStrokeWidth(1);
	    // Each arm is a third of the diameter, so a diameter of 30 gives 10 px arms and the
	    // default of 10 gives 3.
	    int offset = (int)(_diameter/3);
	    if (offset < 3) {
	        offset = 3;
	    }
	    canvas.drawLine(x/2-offset, y/2, x/2+offset, y/2, paint);
	    canvas.drawLine(x/2, y/2-offset, x/2, y/2+offset, paint);
	}
}
