/*
 * Builds tour step 7 as an alert dialog. Next switches the pager to page 2 and asks the
 * DstFragment registered there to show step 12. Cancel clears showHint and has the page-0
 * SrcFragment set its hint button.
 */
package com.caldenex.portraitlens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TrainingDialogStep7 extends DialogFragment {
	
	MainActivity mainactivity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		mainactivity = (MainActivity) getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dial_title_step7)
				.setMessage(R.string.dial_message_step7)
				.setPositiveButton(R.string.dial_next_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
					   // Switching first puts page 2 on screen before its fragment opens the next
					   // dialog; if that fragment is not registered, the tour stops here.
					   mainactivity.mPager.setCurrentItem(2);
					   DstFragment fragDst = (DstFragment) mainactivity.viewpageradapter.getRegisteredFragment(2);
					   if(fragDst != null) fragDst.showDialogStep_12();
					 					   	   
					}
				})
				.setNegativeButton(R.string.dial_cancel_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// Clearing showHint on the activity is what the hint button on page 0 is
						// then set from.
						mainactivity.showHint = false;
						SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter.getRegisteredFragment(0);
						if (fragSrc != null) fragSrc.setShowHintBtn();
												
					}
				});
		
		// Create the AlertDialog object and return it
		return builder.create();
	
	}
}
