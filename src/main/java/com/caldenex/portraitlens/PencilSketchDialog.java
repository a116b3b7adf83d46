/*
 * Shows a non-modal dialog at the bottom of the screen whose spinners and seek bars write
 * pencil-sketch settings straight into the destination fragment's filtersSet as they change. The
 * Preview, Cancel and Ok buttons and the back key hand control to that fragment's runEffectTask,
 * filterDialogCancel and filterDialogOk. The public fields must be set before the view is created,
 * because onCreateView copies them into the widgets only there. The inner adapter reads the
 * dialog's shared pencil_strings and pencil_imgs arrays, which stay valid from onCreateView until
 * onDestroyView recycles the icons.
 */
package com.caldenex.portraitlens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/*
	Pencil sketch filter setting dialog for the destination fragment.
	SeekBar1 / SeekBar2 set the pencil blend of object / background,
	the spinners set the pencil blur of object / background.
*/

public class PencilSketchDialog extends DialogFragment implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	/**
	 * Both are set at the start of onCreateView and used by every listener afterwards.
	 */
	MainActivity mainactivity;
	DstFragment dst_frag;
	
	SeekBar sb1;
	SeekBar sb2;	
	ImageView imageView1;
	ImageView imageView2;
	TextView textProgress1;
	TextView textProgress2;
	/**
	 * Read only in onCreateView, so changing these while the dialog is shown has no visible
	 * effect.
	 */
	public String titleString = ""; 
	public String txt1 = ""; 
	public String txt2 = "";
	public int sb1Max = 100;
	public int sb1Progress = 0;
	public int sb2Max = 100;
	public int sb2Progress = 0;
	TextView filter_title;
	Button btnPreview, btnCancel, btnOk;
	LinearLayout layout1, layout2;
		
	private String[] pencil_strings;
	private TypedArray pencil_imgs;
	Spinner pencilObj, pencilBkg;
	/**
	 * Starting blur sizes used only to choose the initial spinner entries; spinner changes go to
	 * filtersSet and never back into these fields.
	 */
	public int pencilBlurObj = 0;
	public int pencilBlurBkg = 0;

	/**
	 * True while the setting rows are hidden after a preview run.
	 */
	private boolean previewActive = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainactivity = (MainActivity) getActivity();
		// The cast assumes that the fragment registered at pager position 2 is the DstFragment.
		dst_frag = (DstFragment) mainactivity.viewpageradapter.getRegisteredFragment(2);
				
		View view = inflater.inflate(R.layout.pencilsketch_dialog, container);

			filter_title = (TextView) view.findViewById(R.id.filter_title);				
			textProgress1 = (TextView) view.findViewById(R.id.textProgress1);
			textProgress2 = (TextView) view.findViewById(R.id.textProgress2);
			imageView1 = (ImageView) view.findViewById(R.id.imageView1);
			imageView2 = (ImageView) view.findViewById(R.id.imageView2);
			
			pencil_strings = mainactivity.getResources().getStringArray(R.array.pencil_quality);
			// Recycles any earlier array before obtaining a new one, so the dialog never holds two
			// at once.
			if (pencil_imgs != null) {pencil_imgs.recycle();}
			pencil_imgs = mainactivity.getResources().obtainTypedArray(R.array.pencil_imgs);

			pencilObj = (Spinner) view.findViewById(R.id.pencilObj);		
			pencilObj.setAdapter(new spinnerPencilAdapter(mainactivity, R.layout.filterdropdown,
						pencil_strings));
			// The position is read back from the spinner rather than taken from the argument.
			// Because the switch has no default, positions above 3 leave the setting unchanged.
			// The initial selection made below can also reach this listener, which writes the
			// mapped size back into filtersSet.
			pencilObj.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override	    
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// spinner positions map to pencil blur sizes 0, 21, 61, 121
					position=pencilObj.getSelectedItemPosition();
			        switch (position) {
						case 0:
							dst_frag.filtersSet.setPencilBlurObj(0);
							break;
						case 1:
							dst_frag.filtersSet.setPencilBlurObj(DstFragment.PENCIL_HARD);
							break;
						case 2:
							dst_frag.filtersSet.setPencilBlurObj(DstFragment.PENCIL_MEDIUM);
							break;
						case 3:
							dst_frag.filtersSet.setPencilBlurObj(DstFragment.PENCIL_SOFT);
							break;
					}				
				}
			
			@Override				
			public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// pencilBlurObj holds a blur size (0, 21, 61 or 121), not a spinner index. Any value
			// other than 0, 21 or 61 selects index 3.
			if (pencilBlurObj == 0) {pencilObj.setSelection(0);}
			else
				if (pencilBlurObj == DstFragment.PENCIL_HARD) {pencilObj.setSelection(1);}
				else
					if (pencilBlurObj == DstFragment.PENCIL_MEDIUM) {pencilObj.setSelection(2);}
					else pencilObj.setSelection(3);
			
			// Same setup as the object spinner, but the results go to the background setting.
			pencilBkg = (Spinner) view.findViewById(R.id.pencilBkg);		
			pencilBkg.setAdapter(new spinnerPencilAdapter(mainactivity, R.layout.filterdropdown,
					pencil_strings));
			pencilBkg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override	    
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					position=pencilBkg.getSelectedItemPosition();
					switch (position) {
						case 0:
							dst_frag.filtersSet.setPencilBlurBkg(0);
							break;
						case 1:
							dst_frag.filtersSet.setPencilBlurBkg(DstFragment.PENCIL_HARD);
							break;
						case 2:
							dst_frag.filtersSet.setPencilBlurBkg(DstFragment.PENCIL_MEDIUM);
							break;
						case 3:
							dst_frag.filtersSet.setPencilBlurBkg(DstFragment.PENCIL_SOFT);
							break;
					}
				}
				
				@Override				
				public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// Same size-to-index mapping as for the object; for example, a pencilBlurBkg of
				// DstFragment.PENCIL_MEDIUM selects entry 2.
				if (pencilBlurBkg == 0) {pencilBkg.setSelection(0);}
				else
					if (pencilBlurBkg == DstFragment.PENCIL_HARD) {pencilBkg.setSelection(1);}
					else
						if (pencilBlurBkg == DstFragment.PENCIL_MEDIUM) {pencilBkg.setSelection(2);}
						else pencilBkg.setSelection(3);
			
			sb1 = (SeekBar) view.findViewById(R.id.sb1);
			// Both seek bars share this dialog as their listener, and onProgressChanged tells them
			// apart by id.
			sb1.setOnSeekBarChangeListener(this);
			
			sb2 = (SeekBar) view.findViewById(R.id.sb2);
			sb2.setOnSeekBarChangeListener(this);
		
			btnPreview = (Button) view.findViewById(R.id.btnPreview);			
			btnCancel = (Button) view.findViewById(R.id.btnCancel);
		    btnOk = (Button) view.findViewById(R.id.btnOk);		    
		    btnPreview.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			btnOk.setOnClickListener(this);
			
			layout1 = (LinearLayout) view.findViewById(R.id.layout1);
			layout2 = (LinearLayout) view.findViewById(R.id.layout2);
			
			filter_title.setText(titleString);
			textProgress1.setText(txt1);
			textProgress2.setText(txt2);
			
			// The maximum is set before the progress, so a progress above the previous maximum is
			// not clamped; for example, with sb1Max 200 and sb1Progress 150, setting the progress
			// first under a maximum of 100 would give 100.
			sb1.setMax(sb1Max);
			sb2.setMax(sb2Max);
			
			// If this changes a bar's value, onProgressChanged fires, storing the value in
			// filtersSet and replacing the txt1 or txt2 label with the number.
			sb1.setProgress(sb1Progress);
			sb2.setProgress(sb2Progress);
			
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = getDialog().getWindow();
			// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the screen behind it, and
			// clearing the dim leaves the picture under it undimmed.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().setGravity(Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL);
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
					
				// Acts only on key release, so a single back press cancels once. Returning false
				// lets the dialog's own back handling run as well.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {dst_frag.filterDialogCancel();}
				return false;}
			});
			
		return view;
	}	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The icons are no longer shown, so their TypedArray is given back.
		if (pencil_imgs != null) {pencil_imgs.recycle(); pencil_imgs = null;}
	}

/**
 * In the closed spinner only the icon is shown, while the dropdown shows icon and label. Each call
 * inflates a fresh row, ignores convertView, and reads the dialog's arrays by position, so every
 * position must fall within both arrays.
 */
public class spinnerPencilAdapter extends ArrayAdapter<String> {

	public spinnerPencilAdapter (Context context, int textViewResourceId,
			String[] objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomDropDownView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

		public View getCustomDropDownView(int position, View convertView,
			ViewGroup parent) {
		
			View row = mainactivity.getLayoutInflater().inflate(R.layout.filterdropdown, parent, false);
			TextView label = (TextView) row.findViewById(R.id.textFilterDrop);
			label.setText(pencil_strings[position]);			

			  ImageView icon = (ImageView) row.findViewById(R.id.imageFilterDrop);
			  // The fallback of -1 is used when the entry holds no resource id.
			  icon.setImageResource(pencil_imgs.getResourceId(position, -1));

			  return row;
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			View row = mainactivity.getLayoutInflater().inflate(R.layout.filterview, parent, false);

			  ImageView icon = (ImageView) row.findViewById(R.id.filterViewImage);
			  icon.setImageResource(pencil_imgs.getResourceId(position, -1));
			  return row;
		}
}

	
	@Override
	public void onClick(View v) {
	switch (v.getId()) {
			case R.id.btnPreview:
			// Preview toggles: the first press hides the rows and runs the effect, and the second
			// press only shows the rows again without running anything.
			if (previewActive) {
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.VISIBLE);
				btnPreview.setText(R.string.dlg_btn_preview);
				}
			else {
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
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
	
		// Any bar other than sb1 is treated as sb2. The raw progress, between 0 and that bar's
		// max, is stored unscaled.
		if (seekbar.getId() == R.id.sb1) {
			dst_frag.filtersSet.setPencilBlendObj(position);
			textProgress1.setText(position+"");
		   } else {
			dst_frag.filtersSet.setPencilBlendBkg(position);
			textProgress2.setText(position+"");
			}		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
