/*
 * Builds the first hint dialog: Next asks the page-0 SrcFragment to show step 2, and Cancel
 * switches hints off and refreshes that fragment's hint button.
 */
package com.caldenex.portraitlens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TrainingDialogStep1 extends DialogFragment {

	MainActivity mainactivity; 
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Kept for the click handlers, which run after the dialog is created.
    	mainactivity = (MainActivity) getActivity();
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dial_title_step1)
        	   .setMessage(R.string.dial_message_step1)
               .setPositiveButton(R.string.dial_next_btn, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // переход на следующий шаг обучения
                   	   SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter.getRegisteredFragment(0);
                   	   if (fragSrc != null)
                   		fragSrc.showDialogStep_2();
                   }
               })
               .setNegativeButton(R.string.dial_cancel_btn, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // запрет дальнейшего показа инструкций
                	   mainactivity.showHint = false;
                	   // The flag is cleared first, so the button image then shows hints as off.
                	   SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter.getRegisteredFragment(0);
                	   if (fragSrc != null)
                		fragSrc.setShowHintBtn();
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
	
}
