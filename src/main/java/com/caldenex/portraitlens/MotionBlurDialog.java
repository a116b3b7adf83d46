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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * Floating motion-blur panel of the fragment at adapter position 2, built like FilterDialog:
 * sb1 sets the blur value, sb2 the angle, which angleImage draws.
 */
public class MotionBlurDialog extends DialogFragment implements OnSeekBarChangeListener, OnClickListener {
	
	MainActivity mainactivity;
	DstFragment dst_frag;
	
	/**
	 * Set by the caller before the dialog is shown; read only in onCreateView.
	 */
	public String titleString = "";
	public String txt1 = "";
	
	public int sb1Max = 20;
	public int sb1Progress = 0;
	public int sb2Max = 16;
	public int sb2Progress = 0;
	
	private boolean previewActive = false;
	
	TextView filter_title;
	TextView textProgress1;
	AngleImageView angleImage;
	
	SeekBar sb1;
	SeekBar sb2;
	
	Button btnPreview;
	Button btnCancel;
	Button btnOk;
	
	LinearLayout layout1;
	LinearLayout layout2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainactivity = (MainActivity)getActivity();
		dst_frag = (DstFragment)mainactivity.viewpageradapter.getRegisteredFragment(2);
		
		View view = inflater.inflate(R.layout.motionblur_dialog, container);
		
		filter_title = (TextView)view.findViewById(R.id.filter_title);
		textProgress1 = (TextView)view.findViewById(R.id.textProgress1);
		angleImage = (AngleImageView)view.findViewById(R.id.angleImage);
		
		sb1 = (SeekBar)view.findViewById(R.id.sb1);
		sb1.setOnSeekBarChangeListener(this);
		
		sb2 = (SeekBar)view.findViewById(R.id.sb2);
		sb2.setOnSeekBarChangeListener(this);
		
		btnPreview = (Button)view.findViewById(R.id.btnPreview);
		btnCancel = (Button)view.findViewById(R.id.btnCancel);
		btnOk = (Button)view.findViewById(R.id.btnOk);
		
		btnPreview.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		
		layout1 = (LinearLayout)view.findViewById(R.id.layout1);
		layout2 = (LinearLayout)view.findViewById(R.id.layout2);
		
		filter_title.setText( titleString );
		textProgress1.setText(txt1);
		
		// The max is set before the progress, because SeekBar clamps progress to the current max.
		sb1.setMax(sb1Max);
		sb2.setMax(sb2Max);
		
		// A changed value fires onProgressChanged, which writes filtersSet and updates the views.
		sb1.setProgress(sb1Progress);
		sb2.setProgress(sb2Progress);
		angleImage.setAngle(sb2Progress);
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getDialog().getWindow();
		
		// Non-modal and undimmed, so the image stays visible and usable while the panel is open.
		window.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    
	    window.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
	    
	    getDialog().setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
		            dst_frag.filterDialogCancel();
		        } 
		        // The back key is left unconsumed, so the dialog still dismisses normally.
		        return false;
		    }
		});
	    
		return view;
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
			case R.id.btnPreview:
				// Each press toggles: the first hides the sliders and runs the effect, the next
				// only brings the sliders back.
				if( previewActive ) {
					layout1.setVisibility(LinearLayout.VISIBLE);
					layout2.setVisibility(LinearLayout.VISIBLE);
					btnPreview.setText(R.string.dlg_btn_preview);
				} else {
					layout1.setVisibility(LinearLayout.GONE);
					layout2.setVisibility(LinearLayout.GONE);
					btnPreview.setText(R.string.dlg_btn_expand);
					dst_frag.runEffectTask();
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
			dst_frag.filtersSet.setMotionBlurValue(position);
			textProgress1.setText("" + position);
		} else {
			dst_frag.filtersSet.setMotionBlurAngle(position);
			angleImage.setAngle(position);
			angleImage.invalidate();
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekbar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

}
