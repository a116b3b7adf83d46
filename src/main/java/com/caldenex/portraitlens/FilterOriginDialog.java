/*
 * Dialog with two sliders and two checkboxes whose controls write straight into
 * dst_frag.filtersSet: sb1 sets the level progress, sb2 the tone progress, and the checkboxes the
 * equalize and tone flags. The caller sets the public fields before the view is created, and
 * onCreateView copies them into the widgets and sets up the same bottom-centred, non-modal,
 * undimmed window as FilterDialog. Preview calls runEffectOriginTask, while Cancel, OK and back
 * call filterDialogCancel and filterDialogOk.
 */
package com.caldenex.portraitlens;

import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TextView;

public class FilterOriginDialog extends DialogFragment implements OnSeekBarChangeListener, OnClickListener {

	MainActivity mainactivity;
	DstFragment dst_frag;
	
	public String titleString = "";
	public String txt1 = "";
	public String txt2 = "";
	
	public int sb1Max = 100;
	/**
	 * Both sliders start at 100 of 100, the same starting values FiltersSetting gives the level
	 * and tone progress.
	 */
	public int sb1Progress = 100;
	public int sb2Max = 100;
	public int sb2Progress = 100;
	
	/**
	 * Starting checkbox states. Like the other public fields, they are read only in onCreateView.
	 */
	public boolean checkEqualize = false;
	public boolean checkTone = false;
	
	private boolean previewActive = false;
	
	TextView filter_title;
	TextView textProgress1;
	TextView textProgress2;
	
	CheckBox cbEqualize;
	CheckBox cbTone;
	
	SeekBar sb1;
	SeekBar sb2;
	
	Button btnPreview;
	Button btnCancel;
	Button btnOk;
	
	TableLayout tableLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainactivity = (MainActivity)getActivity();
		dst_frag = (DstFragment)mainactivity.viewpageradapter.getRegisteredFragment(2);
		
		View view = inflater.inflate(R.layout.filter_origin_dialog, container);
		
		filter_title = (TextView)view.findViewById(R.id.filter_title);
		textProgress1 = (TextView)view.findViewById(R.id.textProgress1);
		textProgress2 = (TextView)view.findViewById(R.id.textProgress2);
		
		cbEqualize = (CheckBox)view.findViewById(R.id.cbEqualize);
		cbTone = (CheckBox)view.findViewById(R.id.cbTone);
		
		sb1 = (SeekBar)view.findViewById(R.id.sb1);
		// Both slider listeners are attached before the starting progress is set. A position that
		// differs from the bar's current one therefore fires onProgressChanged, which writes it
		// into filtersSet and overwrites the txt1 or txt2 label.
		sb1.setOnSeekBarChangeListener(this);
		
		sb2 = (SeekBar)view.findViewById(R.id.sb2);
		sb2.setOnSeekBarChangeListener(this);
		
		btnPreview = (Button)view.findViewById(R.id.btnPreview);
		btnCancel = (Button)view.findViewById(R.id.btnCancel);
		btnOk = (Button)view.findViewById(R.id.btnOk);
		
		btnPreview.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		
		tableLayout = (TableLayout)view.findViewById(R.id.tableLayout);
		
		filter_title.setText( titleString );
		textProgress1.setText(txt1);
		textProgress2.setText(txt2);
		
		sb1.setMax(sb1Max);
		sb2.setMax(sb2Max);
		
		sb1.setProgress(sb1Progress);
		sb2.setProgress(sb2Progress);
		
		// setChecked runs before the change listeners are attached below, so these starting states
		// aren't written to filtersSet; only later changes are.
		cbEqualize.setChecked(checkEqualize);
		cbTone.setChecked(checkTone);
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getDialog().getWindow();
		
		window.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    
	    getDialog().getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
	    
	    cbEqualize.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dst_frag.filtersSet.setEqualize(isChecked);
			}
	    });
	    
	    cbTone.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dst_frag.filtersSet.setToneOrig(isChecked);
			}
	    });
	    
	    // Acts on key-up only, so filterDialogCancel runs once per press; returning false keeps
	    // the dialog's own back handling.
	    getDialog().setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
		            dst_frag.filterDialogCancel();
		        } 
		        return false;
		    }
		});
	    
		return view;
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
			case R.id.btnPreview:
				// Toggle: the tap that hides the table of controls runs runEffectOriginTask, and
				// the tap that shows it again runs nothing.
				if( previewActive ) {
					tableLayout.setVisibility(View.VISIBLE);
					btnPreview.setText(R.string.dlg_btn_preview);
				} else {
					tableLayout.setVisibility(View.GONE);
					btnPreview.setText(R.string.dlg_btn_expand);
					dst_frag.runEffectOriginTask();
				}
				previewActive = !previewActive;
				break;
			
			case R.id.btnCancel:
				dst_frag.filterDialogCancel();
				break;
			case R.id.btnOk:
				dst_frag.filterDialogOk();
				break;
				
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
		
		if(seekbar.getId() == R.id.sb1) {
			dst_frag.filtersSet.setLevelOrigProgress(position);
			textProgress1.setText("" + position);
		} else {
			dst_frag.filtersSet.setToneOrigProgress(position);
			textProgress2.setText("" + position);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekbar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

}
