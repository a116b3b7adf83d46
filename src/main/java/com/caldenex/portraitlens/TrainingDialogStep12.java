/*
 * Builds a one-button hint dialog whose button switches hints off and refreshes the hint button on
 * the page-0 SrcFragment.
 */
package com.caldenex.portraitlens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TrainingDialogStep12 extends DialogFragment {

	MainActivity mainactivity; 
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Kept so the button handler can reach the shared hint flag after creation.
    	mainactivity = (MainActivity)getActivity();
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dial_title_step12)
        	   .setMessage(R.string.dial_message_step12)
               .setPositiveButton(R.string.dial_next_btn, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // запрет дальнейшего показа инструкций
                	   mainactivity.showHint = false;
                	   // If page 0 has no registered fragment, only the flag changes.
                	   SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter.getRegisteredFragment(0);
                   	   if (fragSrc != null)
                   		fragSrc.setShowHintBtn();
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
	
}
