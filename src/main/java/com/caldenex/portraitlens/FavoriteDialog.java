/*
 * Dialog for one favorite filter slot: it shows the slot name in a text field, Open asks
 * DstFragment to load the slot at position, and Save unlocks the name field and raises the
 * keyboard. When the editor reports Done, the typed text and position go to DstFragment and the
 * dialog closes. itemTxt is read when the view is built and position on each action, so their
 * values at those times are the ones used.
 */
package com.caldenex.portraitlens;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FavoriteDialog  extends DialogFragment implements 
                                                        TextView.OnEditorActionListener,
                                                        View.OnClickListener
{
	
	MainActivity mainactivity;
	DstFragment dst_frag;
	
	private EditText editItem;
	Button btnOpen;
	Button btnSave;
	
	String itemTxt = "";
	int position = -1;

	
	public interface EditNameDialogListener {
        void onFinishEditFragmentDialog(String inputText, int pos);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mainactivity = (MainActivity) getActivity();
		// The cast requires a MainActivity host. The target is whatever fragment the pager adapter
		// has registered at index 2, cast to DstFragment.
		dst_frag = (DstFragment) mainactivity.viewpageradapter.getRegisteredFragment(2);
		
		View view = inflater.inflate(R.layout.favorite_dialog, container);
		
		editItem = (EditText) view.findViewById(R.id.editItem);
		btnOpen = (Button) view.findViewById(R.id.btnOpen);
		btnSave = (Button) view.findViewById(R.id.btnSave);
		
        editItem.setText(itemTxt);
        editItem.setOnEditorActionListener(this);
        
        btnOpen.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        getDialog().setTitle(mainactivity.getResources().getString(R.string.set_filter_select_title));
        
		return view;
	}

	
	@Override
	public void onClick(View v) {
    	switch(v.getId()) {
    	case R.id.btnOpen:
    		dst_frag.favoriteDialogOpen(position);
    		break;
    	// Both buttons are disabled while the name is edited; this class does not enable them
    	// again, and the dialog is dismissed after Done.
    	case R.id.btnSave:
    		// enable the name field and show the keyboard
    		editItem.setEnabled(true);
    		btnOpen.setEnabled(false);
    		btnSave.setEnabled(false);
    		editItem.requestFocus();
    		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    		break;
    	default:
    		break;
    	}
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        
		// Only the Done action is handled; returning false for other actions lets the editor apply
		// its default behavior.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
            
			// The text is passed as typed, with no trimming and no check for empty input.
			dst_frag.onFinishEditFragmentDialog(editItem.getText().toString(), position);
            this.dismiss();
            
            return true;
        }
        return false;
	}
	
}
