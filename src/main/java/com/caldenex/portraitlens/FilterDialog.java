/*
 * Bottom-centred, non-dimming dialog with two sliders that edit the settings of whichever filter
 * dst_frag.currentFilter names. The caller sets the public title, label and slider fields, and
 * onCreateView copies them into the widgets. Each slider move goes through onProgressChanged,
 * which picks a setter on dst_frag.filtersSet by the current filter and writes a display value to
 * the matching label. The Preview, Cancel and OK buttons and the back key call dst_frag's
 * runEffectTask, filterDialogCancel and filterDialogOk.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class FilterDialog extends DialogFragment implements OnSeekBarChangeListener, OnClickListener {
	
	MainActivity mainactivity;
	/**
	 * Resolved again in each onCreateView call. Every slider, button and key handler reads and
	 * writes through it, so it must be set before any listener fires.
	 */
	DstFragment dst_frag;
	
	/**
	 * These are read only in onCreateView, so they must be set before the dialog's view is
	 * created; assignments made later never reach the widgets.
	 */
	public String titleString = "";
	public String txt1 = "";
	public String txt2 = "";
	
	/**
	 * Starting slider ranges and positions, copied into sb1 and sb2 in onCreateView.
	 */
	public int sb1Max = 100;
	public int sb1Progress = 0;
	public int sb2Max = 100;
	public int sb2Progress = 0;
	
	/**
	 * False while both slider rows are shown, true while Preview has hidden them.
	 */
	private boolean previewActive = false;
	
	TextView filter_title;
	TextView textProgress1;
	TextView textProgress2;
	
	ImageView imageView1;
	ImageView imageView2;
	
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
		// Takes whatever fragment the pager adapter has registered at position 2 and casts it; any
		// other type there throws ClassCastException.
		dst_frag = (DstFragment)mainactivity.viewpageradapter.getRegisteredFragment(2);
		
		View view = inflater.inflate(R.layout.filter_dialog, container);
		
		filter_title = (TextView)view.findViewById(R.id.filter_title);
		textProgress1 = (TextView)view.findViewById(R.id.textProgress1);
		textProgress2 = (TextView)view.findViewById(R.id.textProgress2);
		
		imageView1 = (ImageView)view.findViewById(R.id.imageView1);
		imageView2 = (ImageView)view.findViewById(R.id.imageView2);
		
		sb1 = (SeekBar)view.findViewById(R.id.sb1);
		// Listeners are attached before setMax and setProgress below. A starting position that
		// differs from the bar's current one therefore fires onProgressChanged during setup, which
		// writes it into filtersSet and replaces the label text set from txt1 and txt2.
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
		textProgress2.setText(txt2);
		
		// setMax runs before setProgress so that a starting position above the bar's default
		// maximum of 100 isn't clamped.
		sb1.setMax(sb1Max);
		sb2.setMax(sb2Max);
		
		sb1.setProgress(sb1Progress);
		sb2.setProgress(sb2Progress);
		
		// Only the mask filter swaps the row icons; other filters keep the images from the layout.
		if( dst_frag.currentFilter == DstFragment.FILTER_MASK ) {
			imageView1.setImageResource(R.drawable.resize_mask);
			imageView2.setImageResource(R.drawable.filter_gradient);
		}
		
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getDialog().getWindow();
		
		// Not-touch-modal lets touches outside the dialog reach the activity behind it, and
		// clearing the dim flag keeps that content undimmed while the sliders move.
		window.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    
	    getDialog().getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
	    
	    // Back is acted on at key-up only, so filterDialogCancel runs once per press rather than
	    // on both down and up. Returning false leaves the event unconsumed, so the dialog's own
	    // back handling still runs afterwards.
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
				// Preview works as a toggle. The first tap hides both rows, relabels the button
				// and calls runEffectTask; the next tap shows the rows and restores the label
				// without running anything.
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
		int txtVal = 0;
		if(seekbar.getId() == R.id.sb1) {
			switch(dst_frag.currentFilter) {
			case DstFragment.FILTER_MASK:
				dst_frag.filtersSet.setScale(position);
				// Centred sliders show an offset from 50. For example, position 75 displays as 25
				// and position 0 displays as -50. The bilateral and grip sliders show the raw
				// position.
				txtVal = position - 50;
				break;
			case DstFragment.FILTER_BLUR:
				dst_frag.filtersSet.setBlurObj(position);
				txtVal = position - 50;
				break;
			case DstFragment.FILTER_TONE:
				dst_frag.filtersSet.setToneObj(position);
				txtVal = position - 50;
				break;
			case DstFragment.FILTER_COLOR:
				dst_frag.filtersSet.setSaturObj(position);
				txtVal = position - 50;
				break;
			case DstFragment.FILTER_BRIGHTNESS:
				dst_frag.filtersSet.setBrightnessObj(position);
				txtVal = position - 50;
				break;
			case DstFragment.FILTER_BILAT:
				dst_frag.filtersSet.setBilatObj(position);
				txtVal = position;
				break;
			default:
				break;
			}
			textProgress1.setText("" + txtVal);
		} else {
			switch(dst_frag.currentFilter) {
			// Under the mask filter the second slider sets grip and shows the raw position, so
			// position 30 displays as 30.
			case DstFragment.FILTER_MASK:
				dst_frag.filtersSet.setGrip(position);
				txtVal = position;
				break;
			case DstFragment.FILTER_BLUR:
				dst_frag.filtersSet.setBlurBkg(position);
				txtVal = position - 50;
				break;
			case DstFragment.FILTER_TONE:
				dst_frag.filtersSet.setToneBkg(position);
				txtVal = position - 50;
				break;
			case DstFragment.FILTER_COLOR:
				dst_frag.filtersSet.setSaturBkg(position);
				txtVal = position - 50;
				break;
			case DstFragment.FILTER_BRIGHTNESS:
				dst_frag.filtersSet.setBrightnessBkg(position);
				txtVal = position - 50;
				break;
			case DstFragment.FILTER_BILAT:
				dst_frag.filtersSet.setBilatBkg(position);
				txtVal = position;
				break;
			default:
				break;
			}
			textProgress2.setText("" + txtVal);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekbar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

}
