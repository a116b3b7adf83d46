/*
 * Lets the user paint object and background strokes onto a mask over an image, then runs a cut on
 * a background task and saves the result. The brush buttons set currentDrawMode. While a brush is
 * on, each drag on ivMaskImage is mapped from view to image coordinates, drawn as a live line and
 * queued as DrawlineTask segments into maskImage. Lifting the finger renders and saves the mask
 * through ShowMaskTask. Pager, action bar and button states are recomputed from shared fields
 * (maskImageCreated, hasUndo, canPaging, hideMaskABS) whenever the mode changes, and when
 * mainactivity.showHint is set the fragment also drives a chain of training dialogs. The instance
 * is retained, so maskImage survives view recreation and onViewCreated does not build it again
 * once created.
 */
package com.caldenex.portraitlens;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.opencv.core.Mat;

public class MaskFragment extends Fragment implements View.OnClickListener,View.OnLongClickListener,SeekBar.OnSeekBarChangeListener {

	MainActivity mainactivity;
	
	ImageViewTouch ivMaskImage;
	CircleImageView ivZoom;
	
	/**
	 * Current brush. The plain OBJ and BKG modes fall back to NONE when the finger lifts; the FIX
	 * modes, chosen by a long press, stay on across strokes until they are toggled off.
	 */
	private int currentDrawMode = NONE_DRAW_MODE;
	final static int NONE_DRAW_MODE=0;
	final static int OBJ_DRAW_MODE=1;
	final static int OBJ_FIX_DRAW_MODE=2;
	final static int BKG_DRAW_MODE=3;
	final static int BKG_FIX_DRAW_MODE=4;
	
	/**
	 * autoHiddenABS records that the action bar was hidden automatically when a brush was chosen.
	 * Leaving draw mode restores the bar only in that case, not when the user hid it by tapping.
	 */
	private boolean hideMaskABS = false;
	private boolean autoHiddenABS = false;
	
	FastMaskImage maskImage=null;
	
	/**
	 * Set only by createMaskImage after a non-empty image loads; while it is false,
	 * invalidateControls disables every mask button and recreateMaskImage does nothing.
	 */
	private boolean maskImageCreated=false;
	
	/**
	 * Brush width in mask-image pixels, as passed to drawLine; onProgressChanged sets it to
	 * progress + 5, so it never drops below 5.
	 */
	int lineWidth=15;
	/**
	 * Image point where the current stroke's gesture went down; (-1,-1) means no stroke is in
	 * progress.
	 */
	Point eBegin = new Point(-1,-1);
	/**
	 * Image point where the last queued segment ended; it becomes the start of the next
	 * DrawlineTask.
	 */
	Point eStart = new Point();
	Point eEnd = new Point();
	/**
	 * Same point as eStart but in view coordinates, used for the live on-screen line and the zoom.
	 */
	Point eDisplayStart = new Point(-1,-1);
	
	ImageButton btnUndoMask;
	ImageButton btnObjBrush;
	ImageButton btnBkgBrush;
	ImageButton btnOkMask;
	ImageButton btnDeleteMask;
	
	private ViewGroup seekLayout;
	private ViewGroup btnLayout;
	SeekBar sbBrushSize;
	SeekbarDialog sbDialog;
	
	/**
	 * True while maskImage holds an undo copy; undo restores it once and clears the flag, so there
	 * is a single level.
	 */
	private boolean hasUndo=false;
	/**
	 * False while the image is zoomed past scale 1, so code that re-enables paging leaves
	 * horizontal drags to panning.
	 */
	private boolean canPaging=true;
	
	private int zoom_size=100;
	/**
	 * Last scale reported by the view's scale listener; it multiplies lineWidth to give the
	 * on-screen brush diameter.
	 */
	private float _imageScale = 1f;
	private int currentBrushColor = 0xFFFF0000;
	
	LinearLayout zoomLayout;
	
	
	/**
	 * Shows the action bar unless hideMaskABS is set; called after every change to that flag.
	 */
	private void setAbsState() {
		mainactivity.setActionBarVisible(!hideMaskABS);	    	
	}
	
	 /**
	  * Each showDialogStep method adds its dialog only while the pager is on item 1.
	  * commitAllowingStateLoss lets the add go through after the activity's state has been saved,
	  * where commit would throw. Steps 4 and 7 cannot be cancelled.
	  */
	 public void showDialogStep_4() {  
		 if (mainactivity.mPager.getCurrentItem()!=1) return;
		 DialogFragment dlg = new TrainingDialogStep4();
		 dlg.setCancelable(false);
	     FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
	     ft.add(dlg, "TrainingDialogStep4");
	     ft.commitAllowingStateLoss();
	 } 
	 
 	 
 	 public void showDialogStep_5() {  
		 if (mainactivity.mPager.getCurrentItem()!=1) return;
		 DialogFragment dlg = new TrainingDialogStep5();
		 FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
		 ft.add(dlg, "TrainingDialogStep5");
		 ft.commitAllowingStateLoss();
	 }
		 
	 public void showDialogStep_6() {  
		 if (mainactivity.mPager.getCurrentItem()!=1) return;
		 DialogFragment dlg = new TrainingDialogStep6();
		 FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
		 ft.add(dlg, "TrainingDialogStep6");
		 ft.commitAllowingStateLoss();
	 }
	 
	 private void showDialogStep_7() {
		 if (mainactivity.mPager.getCurrentItem()!=1) return;
		 DialogFragment dlg = new TrainingDialogStep7();
		 dlg.setCancelable(false);
		 FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
		 ft.add(dlg, "TrainingDialogStep7");
		 ft.commitAllowingStateLoss();
	 }
		
	
	/**
	 * Enabling restores paging from canPaging only outside hint mode and reapplies the action bar
	 * state; disabling locks the pager, hides the bar and disables undo, OK and delete.
	 */
	public void setControlsForTrainingDialogStep5(boolean enableControls)
	{
		if (enableControls) {
			if (!mainactivity.showHint) mainactivity.mPager.setPagingEnabled(canPaging);
			setAbsState();
	    	btnUndoMask.setEnabled(true);
	    	btnOkMask.setEnabled(true);
	    	btnDeleteMask.setEnabled(true); 			
		} else {
			mainactivity.mPager.setPagingEnabled(false);
			mainactivity.setActionBarVisible(false);
			btnUndoMask.setEnabled(false);
	    	btnOkMask.setEnabled(false);
	    	btnDeleteMask.setEnabled(false);			
		}
	}
	
	/**
	 * Same as the step 5 version for pager and action bar; in both branches undo, OK and delete
	 * end up enabled.
	 */
	public void setControlsForTrainingDialogStep6(boolean enableControls)
	{
		if (enableControls) {
			if (!mainactivity.showHint) mainactivity.mPager.setPagingEnabled(canPaging);
			setAbsState();
	    	btnUndoMask.setEnabled(true);
	    	btnOkMask.setEnabled(true);
	    	btnDeleteMask.setEnabled(true); 			
		} else {
			mainactivity.mPager.setPagingEnabled(false);
			mainactivity.setActionBarVisible(false);
			btnUndoMask.setEnabled(true);
	    	btnOkMask.setEnabled(true);
	    	btnDeleteMask.setEnabled(true);			
		}
	}	
	
	/**
	 * Recomputes which buttons work: nothing until the mask image exists; after that both brushes,
	 * undo only with a stored copy, and OK and delete only when maskImage reports a mask.
	 */
	private void invalidateControls()
	{
		if (maskImageCreated)
		{
			btnObjBrush.setEnabled(true);
			btnBkgBrush.setEnabled(true);
			if (hasUndo) btnUndoMask.setEnabled(true); else btnUndoMask.setEnabled(false); 
			if (maskImage!=null)
			{
				if (maskImage.isHasMask())
				{
					btnDeleteMask.setEnabled(true);
					btnOkMask.setEnabled(true);
				} else {
					btnDeleteMask.setEnabled(false);
					btnOkMask.setEnabled(false);
				}
			} else { btnDeleteMask.setEnabled(false);
					btnOkMask.setEnabled(false);}	
		} else {
		btnObjBrush.setEnabled(false);
		btnBkgBrush.setEnabled(false);
		btnUndoMask.setEnabled(false);
    	btnOkMask.setEnabled(false);
    	btnDeleteMask.setEnabled(false);
		}
	}	
		
	/**
	 * Reapplies paging, action bar and button states from the fragment's fields.
	 */
	public void initFragment()
	{
		mainactivity.mPager.setPagingEnabled(canPaging);
		setAbsState();
		invalidateControls();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.mask_fragment, container, false);
		
		// Retaining the instance keeps maskImage and the flags across activity recreation, which
		// is why onViewCreated checks maskImageCreated before building the image.
		setRetainInstance(true);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
		// The views are looked up again here because the retained fragment gets a new view
		// hierarchy each time.
		mainactivity = (MainActivity) getActivity();
		
		btnObjBrush = (ImageButton) view.findViewById(R.id.btnObjBrush);
		btnBkgBrush = (ImageButton) view.findViewById(R.id.btnBkgBrush);

		btnObjBrush.setOnClickListener(this);
		btnBkgBrush.setOnClickListener(this);
		btnObjBrush.setOnLongClickListener(this);
		btnBkgBrush.setOnLongClickListener(this);
		
		btnUndoMask = (ImageButton) view.findViewById(R.id.btnUndoMask);
		btnOkMask = (ImageButton) view.findViewById(R.id.btnOkMask);
		btnDeleteMask = (ImageButton) view.findViewById(R.id.btnDeleteMask);
		btnUndoMask.setOnClickListener(this);
		btnOkMask.setOnClickListener(this);
		btnDeleteMask.setOnClickListener(this);
		
		sbBrushSize = (SeekBar) view.findViewById(R.id.sbBrushSize);
		sbBrushSize.setOnSeekBarChangeListener(this);
		
		seekLayout = (ViewGroup) view.findViewById(R.id.seekLayout);
		btnLayout = (ViewGroup) view.findViewById(R.id.btnLayout);
		
        // Fragment Views 
        ivMaskImage = (ImageViewTouch) view.findViewById(R.id.ivMaskImage);
        
		ivMaskImage.setDisplayType(mainactivity.IMAGE_VIEW_DISPLAY_TYPE);
        
        ivZoom = (CircleImageView) view.findViewById(R.id.ivZoom);
        
        zoomLayout = (LinearLayout) view.findViewById(R.id.zoomLayout);
        // Default zoom size from resources; setZoomSize replaces it once an image is loaded.
        zoom_size = mainactivity.getResources().getDimensionPixelSize(R.dimen.zoom_size);
		
		// Builds the mask image only on a start that reuses the last image, and only if none
		// exists yet.
		if (!maskImageCreated && mainactivity.startAppWithLastImage) createMaskImage();
		
		setBrushBtnIcon();
		setListeners();	
		
	}

	@Override
    public void onClick(View v)
    { 
    	// A click toggles the one-stroke brush. Pressing the active brush, plain or fixed, turns
    	// drawing off; otherwise the plain mode of that brush is chosen. For example, with
    	// BKG_FIX_DRAW_MODE on, tapping the object brush gives OBJ_DRAW_MODE.
    	switch (v.getId())
    	{
    	case R.id.btnObjBrush: 
    		if (currentDrawMode==OBJ_DRAW_MODE || currentDrawMode==OBJ_FIX_DRAW_MODE) currentDrawMode=NONE_DRAW_MODE; else currentDrawMode=OBJ_DRAW_MODE;
    		break;
    	case R.id.btnBkgBrush: 
    		if (currentDrawMode==BKG_DRAW_MODE || currentDrawMode==BKG_FIX_DRAW_MODE) currentDrawMode=NONE_DRAW_MODE; else currentDrawMode=BKG_DRAW_MODE;
    		break;
    	case R.id.btnDeleteMask: 
    		// The cleared mask is written out on a background task, then the buttons are
    		// re-evaluated.
    		deleteMaskFromImage();
    		SaveMaskTask svmt = new SaveMaskTask();
    		svmt.execute();
    		invalidateControls();
    		break;
    	case R.id.btnUndoMask: 
    		// Restores the stored copy, redisplays it reusing the current display matrix and saves
    		// it. Clearing hasUndo disables the button until the next stroke stores a new copy.
    		if (hasUndo){
    			maskImage.restoreFromUndo();
    			Matrix matrix = ivMaskImage.getDisplayMatrix();
        		ivMaskImage.setImageBitmap(maskImage.matToBitmapTranslate(true), matrix, -1, -1);
        		hasUndo=false;
        		SaveMaskTask svmt2 = new SaveMaskTask();
        		svmt2.execute();
    			invalidateControls();
    		}
    		break;
       	case R.id.btnOkMask: 
      		// The cut runs only on a created image that has a mask; in hint mode the step 6 dialog
      		// is closed first.
      		if (maskImageCreated && maskImage.isHasMask()) {
    			if (mainactivity.showHint)
    			{
    				TrainingDialogStep6 dlg = (TrainingDialogStep6) mainactivity.getSupportFragmentManager().findFragmentByTag("TrainingDialogStep6");
    				if (dlg!=null) {dlg.dismiss(); setControlsForTrainingDialogStep6(true);}
    			}
    			runGrabCut();
    		}	
    		break;		
    	}	
    	// Runs after every case, so icons, scrolling, action bar and buttons follow the new mode.
    	setBrushBtnIcon();
    }
	 
	@Override
	public boolean onLongClick(View v)
	{
		 // A long press toggles the fixed variant: on if any other mode is active, off if that
		 // fixed mode already is.
		 switch (v.getId())
	    	{
	    	case R.id.btnObjBrush: 
	    		if (currentDrawMode==OBJ_FIX_DRAW_MODE) currentDrawMode=NONE_DRAW_MODE; else currentDrawMode=OBJ_FIX_DRAW_MODE;
	    		break;
	    	case R.id.btnBkgBrush: 
	    		if (currentDrawMode==BKG_FIX_DRAW_MODE) currentDrawMode=NONE_DRAW_MODE; else currentDrawMode=BKG_FIX_DRAW_MODE;
	    		break;	
	    	}	
		 setBrushBtnIcon();
		 return true;
	}	
	
	/**
	 * With drawing on (enable false), one-finger drags must become strokes, so pan, zoom, double
	 * tap and paging are turned off and the seek bar replaces the buttons. Turning scrolling back
	 * on re-enables paging only if canPaging allows it.
	 */
	private void activateIvScrolling(boolean enable)
	{
		ivMaskImage.setScrollEnabled(enable);
		ivMaskImage.setScaleEnabled(enable);
		ivMaskImage.setDoubleTapEnabled(enable);
		if (!enable) {
			seekLayout.setVisibility(View.VISIBLE);
			btnLayout.setVisibility(View.GONE);
			mainactivity.mPager.setPagingEnabled(false);
		}
		else {
			seekLayout.setVisibility(View.GONE);
			btnLayout.setVisibility(View.VISIBLE);
			if (canPaging) mainactivity.mPager.setPagingEnabled(true);
		}
	}
	
	private void setBrushBtnIcon()
	{
		// Sets both icons and the brush colour from the mode; NONE keeps the previous colour.
		switch (currentDrawMode){
		case NONE_DRAW_MODE:
			btnObjBrush.setImageResource(R.drawable.obj); btnBkgBrush.setImageResource(R.drawable.bkg); 
			break;
		case OBJ_DRAW_MODE:
			btnObjBrush.setImageResource(R.drawable.obj_sel); btnBkgBrush.setImageResource(R.drawable.bkg);
			currentBrushColor = mainactivity.brushObj;
			break;
		case OBJ_FIX_DRAW_MODE:
			btnObjBrush.setImageResource(R.drawable.obj_sel_down); btnBkgBrush.setImageResource(R.drawable.bkg);
			currentBrushColor = mainactivity.brushObj;
			break;	
		case BKG_DRAW_MODE:
			btnObjBrush.setImageResource(R.drawable.obj); btnBkgBrush.setImageResource(R.drawable.bkg_sel);
			currentBrushColor = mainactivity.brushBkg;
			break;	
		case BKG_FIX_DRAW_MODE:
			btnObjBrush.setImageResource(R.drawable.obj); btnBkgBrush.setImageResource(R.drawable.bkg_sel_down);
			currentBrushColor = mainactivity.brushBkg;
			break;	
		}
		
		// With no brush, scrolling returns. In hint mode step 6 is shown if it is not already
		// present; otherwise the action bar comes back only if a brush hid it.
		if (currentDrawMode==NONE_DRAW_MODE)
		{
			activateIvScrolling(true);
			
			if (mainactivity.showHint)
			{
				TrainingDialogStep6 dlg = (TrainingDialogStep6) mainactivity.getSupportFragmentManager().findFragmentByTag("TrainingDialogStep6");
				if (dlg==null) showDialogStep_6();
			} else
			{
				if (autoHiddenABS){hideMaskABS = false; setAbsState(); autoHiddenABS=false;}
			}
		} else
		{
			activateIvScrolling(false);
			// A brush hides the action bar only if it is showing, and records that it did so.
			if (!hideMaskABS)
			{
				hideMaskABS = true; 
				setAbsState();
				autoHiddenABS=true;
			}
			
			if (mainactivity.showHint)
			{
				// Picking a brush in hint mode closes the step 5 and 6 dialogs and shows a toast
				// for the chosen mode.
				disableDialogFragments();
				if (currentDrawMode == OBJ_DRAW_MODE) {
					mainactivity.showToast(mainactivity.getResources().getString(R.string.dial_message_step5_toast_obj));
				} else
				if (currentDrawMode == OBJ_FIX_DRAW_MODE) {
					mainactivity.showToast(mainactivity.getResources().getString(R.string.dial_message_step5_toast_obj_fix));
				} else
				if (currentDrawMode == BKG_DRAW_MODE) {
					mainactivity.showToast(mainactivity.getResources().getString(R.string.dial_message_step5_toast_bkg));
				} else
				if (currentDrawMode == BKG_FIX_DRAW_MODE) {
					mainactivity.showToast(mainactivity.getResources().getString(R.string.dial_message_step5_toast_bkg_fix));
				}
			}
		}
		
		invalidateControls();
	}

	/**
	 * Dismisses whichever step 5 or step 6 dialog is present and re-enables the controls it had
	 * locked.
	 */
	private void disableDialogFragments()
	{		
		TrainingDialogStep5 dlg = (TrainingDialogStep5) mainactivity.getSupportFragmentManager().findFragmentByTag("TrainingDialogStep5");
		if (dlg!=null) {dlg.dismiss(); setControlsForTrainingDialogStep5(true);}
		TrainingDialogStep6 dlgStep6 = (TrainingDialogStep6) mainactivity.getSupportFragmentManager().findFragmentByTag("TrainingDialogStep6");
		if (dlgStep6!=null) {dlgStep6.dismiss(); setControlsForTrainingDialogStep6(true);}
	}
	
    private void setListeners() {
		ivMaskImage.setScrollMoveListener(new ImageViewTouch.OnImageViewTouchScrollListener() {

			@Override
			public void onScrollConfirmed(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// Drags are ignored while no brush is active.
				if (currentDrawMode!=NONE_DRAW_MODE)
				{
					Matrix matrix = ivMaskImage.getImageMatrix();
					float[] values = new float[9];
					matrix.getValues(values);
					// Maps a view point to image coordinates by undoing the image matrix: a touch
					// at x = 300 with translation 100 and scale 2 gives image x = (300 - 100) / 2
					// = 100.
					float x = (e1.getX()-values[Matrix.MTRANS_X])/values[Matrix.MSCALE_X];
					float y = (e1.getY()-values[Matrix.MTRANS_Y])/values[Matrix.MSCALE_Y];
					
					Point eP1 = new Point((int)x,(int)y);
					x = (e2.getX()-values[Matrix.MTRANS_X])/values[Matrix.MSCALE_X];
					y = (e2.getY()-values[Matrix.MTRANS_Y])/values[Matrix.MSCALE_Y];
					
					Point eP2 = new Point((int)x,(int)y);
					// e1 is the down event of the whole gesture, so its image point equals eBegin
					// on every move after the first. The first move only starts the stroke; each
					// later move draws one segment from eStart to the new point.
					if (eBegin.equals(eP1.x, eP1.y))
					{
						// The live line is drawn in view pixels, so the width is scaled by zoom
						// and by displayWidth over miniBmpWidth: lineWidth 15, scale 2 and 1080
						// over 540 give 60.
						ivMaskImage.drawMyLine(eDisplayStart, new Point((int)e2.getX(),(int)e2.getY()), currentBrushColor, 
												lineWidth*_imageScale*mainactivity.displayWidth/mainactivity.miniBmpWidth);
						eDisplayStart = new Point((int)e2.getX(),(int)e2.getY());
						DrawlineTask dt = new DrawlineTask();	
						// AsyncTask.execute runs tasks one after another on its default executor.
						// Segments therefore reach maskImage in touch order, and the ShowMaskTask
						// queued on lift runs after them.
						dt.execute(eStart,eP2);
						eStart = eP2;
						SrcFragment fragSrc = (SrcFragment) mainactivity.viewpageradapter.getRegisteredFragment(0);
						// The zoom shows the source page's drawable, and only when that fragment
						// is registered.
						if (fragSrc!=null) showZoom(fragSrc.ivSrcImage.getDrawable(),eDisplayStart,eP2);
						if (mainactivity.zoomShow) showZoomLayout(new Point((int)e1.getX(),(int)e1.getY()),new Point((int)e2.getX(),(int)e2.getY()));
						} else
						{
							// A new stroke stores an undo copy before any of its segments are
							// queued.
							maskImage.storeToUndo();
							hasUndo=true;
							eBegin = eP1;
							eStart = eP1;
							eDisplayStart = new Point((int)e1.getX(),(int)e1.getY());
							ivMaskImage.disableDraw();
							ShowMaskTask smt = new ShowMaskTask();
							smt.execute();
						}

				}
			}
		});
		
		ivMaskImage.setScaleImageListener(new ImageViewTouch.OnScaleImageListener(){

			@Override
			public void onScaleImageConfirmed(float imageScale) {
				// Keeps the zoom circle's diameter matched to the on-screen brush.
				_imageScale = imageScale;
				ivZoom.setDiameter(lineWidth*_imageScale);
				ivZoom.invalidate();
				
				// Applies only when not drawing. Above scale 1, paging is locked so drags pan the
				// image. At scale 1 or below, paging is restored, except in hint mode, where it
				// stays as it is.
				if (currentDrawMode==NONE_DRAW_MODE)
				{
					if (imageScale > 1){
						mainactivity.mPager.setPagingEnabled(false);
						canPaging = false;
					}
					else{
						if (!mainactivity.showHint) {
							mainactivity.mPager.setPagingEnabled(true);
							canPaging = true;
						}
					}
				}
			}});
		
		ivMaskImage.setScrollMoveUpListener(new ImageViewTouch.OnImageViewTouchScrollUpListener() {
			@Override
			public void onScrollUpConfirmed( boolean isZoomUp) {
				
				// Lifting the finger after a stroke renders the mask with the new lines and saves
				// it.
				if (currentDrawMode!=NONE_DRAW_MODE)
				{
				ShowMaskTask smt = new ShowMaskTask();
				smt.execute();
				}
				// The stroke has ended, so the next gesture starts a new one wherever it begins.
				eBegin = new Point(-1,-1);
				// reset drawMode after one touch
				if (currentDrawMode==OBJ_DRAW_MODE||currentDrawMode==BKG_DRAW_MODE) {currentDrawMode=NONE_DRAW_MODE; 
					// The zoom panel is hidden only here, so fixed brushes keep it visible between
					// strokes.
					if (mainactivity.zoomShow) zoomLayout.setVisibility(View.GONE);
					setBrushBtnIcon();
				}
			
			}
		});	
		
		ivMaskImage.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
			@Override
			public void onSingleTapConfirmed() {
				// A single tap toggles the action bar, except in hint mode.
				if (!mainactivity.showHint) 
				{
					hideMaskABS = !hideMaskABS; 
					setAbsState();
				}
			}
		});	
		
		
		}
    
    /**
     * Projects half a move ahead of p2. If that point or p2 lies in the top-left zoom_size square,
     * the panel moves to the bottom; otherwise it sits at the top. With zoom_size 100, p1
     * (120,120) and p2 (80,80), x = 80 - 20 = 60, so it goes to the bottom.
     */
    private void showZoomLayout(Point p1, Point p2){
    	zoomLayout.setVisibility(View.VISIBLE);
    	double delta = 0.5d;
    	double x = p2.x + (p2.x - p1.x)*delta;
    	double y = p2.y + (p2.y - p1.y)*delta;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomLayout.getLayoutParams(); 
    	if ((x < zoom_size && y < zoom_size) || (p2.x < zoom_size && p2.y < zoom_size)) { 
    		// A value of 0 removes the opposite rule; if both the top and bottom rules were set,
    		// the layout would apply both.
    		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	} else{
    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
    		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	}
    	
    	zoomLayout.setLayoutParams(params);
    }
    
    /**
     * Centres the zoom view on p2. The image point p2 is mapped to view pixels with the display
     * matrix, then the matrix is shifted so that pixel lands at zoom_size / 2 on both axes.
     */
    private void showZoom(Drawable dr, Point p1, Point p2)
    {
    	
    	ivZoom.setCircleColor(currentBrushColor);
		ivZoom.setImageDrawable(dr);
		Matrix m = ivMaskImage.getDisplayMatrix();
		float[] values = new float[9];
		m.getValues(values);
		int x = (int)(p2.x*values[Matrix.MSCALE_X]+values[Matrix.MTRANS_X]);
		int y = (int)(p2.y*values[Matrix.MSCALE_Y]+values[Matrix.MTRANS_Y]);
		m.postTranslate(-x+zoom_size/2, -y+zoom_size/2);
		ivZoom.setImageMatrix(m);
		ivZoom.invalidate();
    }
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		 	// The circle diameter and the dialog text follow the width; getView is null until the
		 	// dialog has been created.
		 	lineWidth = progress + 5 ;
		 	ivZoom.setDiameter(lineWidth*_imageScale);
			ivZoom.invalidate();
			if (sbDialog != null && sbDialog.getView() != null) sbDialog.setMessage("" + lineWidth);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The dialog shows the width while the thumb is dragged; it is created when the touch
		// starts and dismissed when the touch stops.
		sbDialog = new SeekbarDialog();
		sbDialog.show(mainactivity.getSupportFragmentManager(), "SeekbarDialog");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		sbDialog.dismiss();
		sbDialog = null;
	}
	 
	private void runGrabCut()
	{
		GrabCutTask gp = new GrabCutTask();
		gp.execute();
	}

	
	/**
	 * Does nothing before maskImage exists. It does not save, so callers save separately, as the
	 * delete button does.
	 */
	public void deleteMaskFromImage()
	{
		if (maskImage!=null)
		{
			maskImage.deleteMask();
			Bitmap bmp = maskImage.matToBitmapTranslate(false);
			ivMaskImage.setImageBitmap(bmp);
			ivMaskImage.invalidate();
		}
	}

	public void setZoomSize()
	{
		// Uses the shorter screen side divided by zoom_size_scale, capped at MAX_ZOOM_SIZE: on
		// 1080 by 1920 with a scale of 4 that gives 270, which then sets both view dimensions.
		zoom_size = mainactivity.displayWidth;
		if (zoom_size>mainactivity.displayHeight) zoom_size = mainactivity.displayHeight;
		zoom_size /=mainactivity.zoom_size_scale;
		if (zoom_size > CommonFeatures.MAX_ZOOM_SIZE) 
			zoom_size=CommonFeatures.MAX_ZOOM_SIZE;
	    ivZoom.getLayoutParams().height = zoom_size;
		ivZoom.getLayoutParams().width = zoom_size;
	}
	
	/**
	 * Rebuilds maskImage from the saved image and mask only if one was created before; unlike
	 * createMaskImage, it leaves the portrait page alone.
	 */
	public void recreateMaskImage()
	{
		if (maskImageCreated) {
			Mat matObj = mainactivity.loadMat("obj_mini",false,true);
			Mat mask = mainactivity.loadPngMask("mask");
			if (matObj!=null&&matObj.cols()!=0&&matObj.rows()!=0){ 
	        	maskImage = new FastMaskImage(matObj,mask,mainactivity.colorMask);
	        	Bitmap bmp = maskImage.matToBitmapTranslate(true);
	        	ivMaskImage.setImageBitmap(bmp);
	        	ivMaskImage.invalidate(); 
	        	setZoomSize();
			}
		}
	}
	
	/**
	 * Loads the saved image and its PNG mask; a missing or empty image leaves everything unchanged
	 * and maskImageCreated false. On success, the portrait on page 2 is deleted, and on a start
	 * with the last image and an existing mask, OK is enabled right away.
	 */
	public void createMaskImage()
	{
			Mat matObj = mainactivity.loadMat("obj_mini",false,true);
			Mat mask = mainactivity.loadPngMask("mask");
			if (matObj!=null&&matObj.cols()!=0&&matObj.rows()!=0){
	        	maskImage = new FastMaskImage(matObj,mask,mainactivity.colorMask);
	        	Bitmap bmp = maskImage.matToBitmapTranslate(true);
	        	ivMaskImage.setImageBitmap(bmp);
	        	ivMaskImage.invalidate(); 
	        	maskImageCreated = true;
	        	setZoomSize();
	        	
	        	DstFragment fragDst = (DstFragment) mainactivity.viewpageradapter.getRegisteredFragment(2); 
	    		if (fragDst!=null) {fragDst.deletePortraitImage(); if (mainactivity.startAppWithLastImage&&maskImage.isHasMask()) btnOkMask.setEnabled(true);}

			}
	}
	
	/**
	 * Runs the cut on a background thread behind a progress dialog, then saves the mask, builds
	 * the portrait on page 2 and resets the brush.
	 */
	class GrabCutTask extends AsyncTask<Void, Void, Void> {

		MyProgressDialog progressDialog;
		boolean failed = false;
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (mainactivity.showHint) 
	        {
		 		TrainingDialogStep6 dlg = (TrainingDialogStep6) mainactivity.getSupportFragmentManager().findFragmentByTag("TrainingDialogStep6");
		 		if (dlg!=null) {dlg.dismiss();setControlsForTrainingDialogStep6(true);}
	        }	    
	        progressDialog = MyProgressDialog.show(mainactivity);
	    }

		
		@Override
		protected Void doInBackground(Void... params) {

			try{
	        // An exception is logged and marks the cut as failed; onPostExecute then redisplays the
	        // mask and says so, without saving it or rebuilding the portrait.
	        maskImage.grabcutMask(mainactivity.speedOptimization);
			} catch (Exception e) { e.printStackTrace(); failed = true;};
			return null;
		}

		@Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
			// After a cut, undo is turned off, so the stored copy cannot be restored over the
			// result.
			hasUndo=false;
			Matrix matrix = ivMaskImage.getDisplayMatrix();
    		ivMaskImage.setImageBitmap(maskImage.matToBitmapTranslate(false), matrix, -1, -1);
			ivMaskImage.invalidate();
       	
			// Errors from dismissing are ignored so the rest of the result handling still runs.
			try {progressDialog.dismiss(); progressDialog=null;}catch (Exception e){}
			if (failed) {mainactivity.showToast(mainactivity.getResources().getString(R.string.warning_error_grabcut)); return;}
			
			// Only a successful cut reaches this point, saves the mask and rebuilds the portrait.
			mainactivity.savePngMask(maskImage.getMask(), "mask", false);
			DstFragment fragDst = (DstFragment) mainactivity.viewpageradapter.getRegisteredFragment(2);
			if (fragDst!=null) fragDst.createPortraitImage();
			currentDrawMode=NONE_DRAW_MODE;
			if (mainactivity.showHint) 
			{
				showDialogStep_7();
			} else
			{
				setBrushBtnIcon();
				// A positive AUTO_PAGER_SPEED switches to tab 2 after that many milliseconds. The
				// Handler is created on the UI thread in onPostExecute, so the switch runs there.
				if (CommonFeatures.AUTO_PAGER_SPEED>0)
				{
					Handler h = new Handler(); 
					Runnable r = new Runnable() { 	
					     @Override
					     public void run() {	
								mainactivity.myTabSelected(2);
					     }
					};
	
					h.postDelayed(r, CommonFeatures.AUTO_PAGER_SPEED);
				}
			}
		}
	}

	/**
	 * Applies one segment to maskImage off the UI thread. Object brushes draw with true and
	 * background brushes with false; an exception is printed and the segment is dropped.
	 */
	class DrawlineTask extends AsyncTask<Point, Void, Void> {

		Point p1, p2;
		// The brush of the segment's touch: a one-stroke brush is off again by the time a queued
		// segment runs.
		int drawMode = currentDrawMode;
		
		@Override
		protected Void doInBackground(Point... params) {
			
			p1=params[0];p2=params[1];
			
			try{
			if (drawMode==OBJ_DRAW_MODE||drawMode==OBJ_FIX_DRAW_MODE) maskImage.drawLine(params[0], params[1], true, lineWidth);
			else if (drawMode==BKG_DRAW_MODE||drawMode==BKG_FIX_DRAW_MODE) maskImage.drawLine(params[0], params[1], false, lineWidth);
			} catch (Exception e) { e.printStackTrace(); };
			return null;
		}
	}
	
	/**
	 * Builds the mask bitmap off the UI thread, then shows it reusing the current display matrix
	 * and saves the mask from onPostExecute.
	 */
	class ShowMaskTask extends AsyncTask<Void, Void, Void> {
		Bitmap bm;
		@Override
		protected Void doInBackground(Void... params) {
			bm = maskImage.matToBitmapTranslate(true);
			return null;
		}

		@Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
			Matrix m = ivMaskImage.getDisplayMatrix();
			ivMaskImage.setImageBitmap(bm, m, -1, -1);
			
       	 	ivMaskImage.disableDraw();

       	mainactivity.savePngMask(maskImage.getMask(), "mask", false); 		 
		}
	}
	
	/**
	 * Writes the current mask as the PNG named mask without changing the display.
	 */
	class SaveMaskTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			mainactivity.savePngMask(maskImage.getMask(), "mask", false);
			return null;
		}
	}

}
