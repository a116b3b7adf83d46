/*
 * Tour step 6 uses the same transparent, non-modal window setup as step 5, with its own layout and
 * message. Building it calls setControlsForTrainingDialogStep6(false) on the page-1 MaskFragment.
 * Back reverses that with true, clears the activity's showHint flag and has the page-0 SrcFragment
 * set its hint button.
 */
package com.caldenex.portraitlens;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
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

public class TrainingDialogStep6 extends DialogFragment {
	
	MainActivity mainactivity;
	TextView message;
	   
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	mainactivity = (MainActivity) getActivity();
    	
    	View view = inflater.inflate(R.layout.dialog_step6, container);
    	message = (TextView) view.findViewById(R.id.message_step6);
    	
    	// request a  window without the title
    	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// Get the window
    	Window window = getDialog().getWindow();

    	// Set flags
    	window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    	// With no dimming and with outside touches passed through, the page behind stays usable
    	// while this step is shown.
    	window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	
    	MaskFragment fragMask = (MaskFragment) mainactivity.viewpageradapter.getRegisteredFragment(1);
		// Each registered-fragment lookup may return null; that call is then skipped and nothing
		// else changes.
		if (fragMask != null) fragMask.setControlsForTrainingDialogStep6(false);
		
    	getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
    	  @Override
    	  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    	    if (keyCode == KeyEvent.KEYCODE_BACK) {
    	    	mainactivity.showHint = false;
				SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter.getRegisteredFragment(0);
				if (fragSrc != null) fragSrc.setShowHintBtn();
				MaskFragment fragMask = (MaskFragment) mainactivity.viewpageradapter.getRegisteredFragment(1);
				if (fragMask != null) fragMask.setControlsForTrainingDialogStep6(true);
    	    }
    	    // Back is not consumed, so the dialog's default handling still closes it; other keys
    	    // take the same default path.
    	    return false;
    	  }
    	});
    	
		
    	return view;
	}

}
