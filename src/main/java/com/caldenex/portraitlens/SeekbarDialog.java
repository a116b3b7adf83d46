/*
 * Shows a small untitled dialog with a text message near the top of the screen, without dimming or
 * blocking touches to the activity behind it. onCreateView inflates the layout and configures the
 * window, and setMessage then updates the text, so it can be called only once the view exists.
 */
package com.caldenex.portraitlens;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SeekbarDialog extends DialogFragment{

	View dlg;
	TextView message;
	MainActivity mainactivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainactivity = (MainActivity) getActivity();

		View view = inflater.inflate(R.layout.seekbarlayout, container);
		dlg = view.findViewById(R.id.seekbarDialog);
		message = (TextView) view.findViewById(R.id.seekBarTxt);

		// This is requested before the view is returned, because window features must be set
		// before content is added.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getDialog().getWindow();
		// NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(0));
		
		WindowManager.LayoutParams wmlp = window.getAttributes();
		wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// With top gravity, y is an offset from the top, which places the dialog 150 pixels above
		// the activity's displayHeight value.
		wmlp.y = mainactivity.displayHeight - 150;

		return view; 
	}
	
	public void setMessage(String mess) {
		message.setText(mess);
		dlg.invalidate();
	}
}
