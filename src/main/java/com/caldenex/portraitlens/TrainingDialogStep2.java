/*
 * Shows the step-2 hint as a title-less, transparent and non-modal window, and on creation locks
 * the pager, action bar and hint button of the page-0 SrcFragment. Pressing back switches hints
 * off and lifts those locks; otherwise CreateNewImageSetTask lifts them when a load starts.
 */
package com.caldenex.portraitlens;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class TrainingDialogStep2 extends DialogFragment {

	MainActivity mainactivity;
	TextView message;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainactivity = (MainActivity) getActivity();

		View view = inflater.inflate(R.layout.dialog_step2, container);

		message = (TextView) view.findViewById(R.id.message_step2);

		// Removes the title bar so only the inflated layout shows.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getDialog().getWindow();
		// FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the window behind, and
		// clearing the dim flag keeps the page fully visible.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));

		SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter
				.getRegisteredFragment(0);
		if (fragSrc != null)
			fragSrc.setControlsForTrainingDialogStep2(false);

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// запрет дальнейшего показа инструкций
					mainactivity.showHint = false;
					SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter
							.getRegisteredFragment(0);
					if (fragSrc != null) {
						fragSrc.setControlsForTrainingDialogStep2(true);
						fragSrc.setShowHintBtn();
					}
				}
				// Returning false lets the dialog's own back handling still run, so the dialog
				// closes too.
				return false;
			}
		});

		return view;
	}
}
