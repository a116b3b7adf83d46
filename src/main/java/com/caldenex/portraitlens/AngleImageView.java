/*
 * Draws a white line through the center of the image view, turned by the angle step stored with
 * setAngle. setAngle only stores the value, so a new angle shows on the next draw. The line is as
 * long as the view is wide.
 */
package com.caldenex.portraitlens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AngleImageView extends ImageView {

    int _position = 0;
    private Paint paint = new Paint();

	public AngleImageView(Context context) {
		super(context);
	}

	public AngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setAngle(int position) {
	    _position = position;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

	    super.onDraw(canvas);

	    paint.setColor(Color.WHITE);
	    
	    double h = this.getHeight();
	    double w = this.getWidth();
	    double R = w;
	    // each position step turns the line by 11.25 degrees
	    double angle = (16 - _position)*22.5/2/180*Math.PI;
	    // Position 0 gives 180 degrees, a horizontal line across the full width. Position 8 gives
	    // 90 degrees, a vertical line of length w that reaches past a view shorter than it is
	    // wide.
	    int x1 = (int)(w/2 + Math.cos(angle)*R/2);
	    int x2 = (int)(w/2 - Math.cos(angle)*R/2);
	    int y1 = (int)(h/2 - Math.sin(angle)*R/2);
	    int y2 = (int)(h/2 + Math.sin(angle)*R/2);

	    canvas.drawLine(x1, y1, x2, y2, paint);
	}
}
