/*
 * Builds tour step 4 as an alert dialog, shown while page 1 is current. Next asks the page-1
 * MaskFragment to show step 5 without moving the pager. Cancel ends the tour by clearing showHint
 * and having the page-0 SrcFragment set its hint button.
 */
package com.caldenex.portraitlens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TrainingDialogStep4 extends DialogFragment {
	
	MainActivity mainactivity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		mainactivity = (MainActivity) getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dial_title_step4)
				.setMessage(R.string.dial_message_step4)
				.setPositiveButton(R.string.dial_next_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
					   MaskFragment fragMask = (MaskFragment) mainactivity.viewpageradapter.getRegisteredFragment(1);
					   if(fragMask != null) fragMask.showDialogStep_5();
					 					   	   
					}
				})
				.setNegativeButton(R.string.dial_cancel_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// Each cancel path in these tour dialogs does the same two steps, so a
						// change here belongs in all of them.
						mainactivity.showHint = false;
						SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter.getRegisteredFragment(0);
						if (fragSrc != null) fragSrc.setShowHintBtn();
												
					}
				});
		
		// Create the AlertDialog object and return it
		return builder.create();
	
	}
}
