/*
 * Builds tour step 3 as an alert dialog. Next switches the pager to page 1 and asks the
 * MaskFragment registered there to show step 4. Cancel clears the activity's showHint flag and has
 * the page-0 SrcFragment set its hint button.
 */
package com.caldenex.portraitlens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TrainingDialogStep3 extends DialogFragment {
	
	MainActivity mainactivity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		mainactivity = (MainActivity) getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dial_title_step3)
				.setMessage(R.string.dial_message_step3)
				.setPositiveButton(R.string.dial_next_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
					   // The page is switched before step 4 is requested, so that dialog opens
					   // over page 1.
					   mainactivity.mPager.setCurrentItem(1);
					   MaskFragment fragMask = (MaskFragment) mainactivity.viewpageradapter.getRegisteredFragment(1);
					   // A null means page 1 has no registered fragment; the tour then stops with
					   // no next dialog.
					   if(fragMask != null) fragMask.showDialogStep_4();
					      	   
					}
				})
				.setNegativeButton(R.string.dial_cancel_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						mainactivity.showHint = false;
						SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter.getRegisteredFragment(0);
						if (fragSrc != null) fragSrc.setShowHintBtn();
												
					}
				});
		
		// Create the AlertDialog object and return it
		return builder.create();
	
	}
}
