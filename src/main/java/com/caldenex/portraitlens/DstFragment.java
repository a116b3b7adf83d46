/*
 * Shows the filtered portrait on pager page index 2 and lets the user tune filters, apply or store
 * favorite presets, share, and save at several sizes. createPortraitImage loads the object image
 * and label mask, builds a PortraitImage with the working filtersSet, and effectsTask computes and
 * displays it off the UI thread. Each filter dialog is opened by a show*Dialog method that first
 * backs up filtersSet into filtersSet_old and the picture into tempImg. filterDialogOk then reruns
 * the effects, and filterDialogCancel restores both backups. Favorites are kept in five slots in
 * the default shared preferences. Screen-size saves go through saveScreenImage, and larger ones
 * through SavePortraitTask, which rebuilds the result from the original image.
 */
package com.caldenex.portraitlens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class DstFragment extends Fragment implements View.OnClickListener, FavoriteDialog.EditNameDialogListener {
	
	/**
	 * Filter identifiers stored in currentFilter; showFilterDialog switches on them. They are not
	 * spinner positions: spinner position 0 maps to FILTER_AUTOLEVEL and position 8 to
	 * FILTER_MASK, so the spinner listener's mapping must stay in step with this list and with
	 * filters_array.
	 */
	public static final int FILTER_MASK = 0;
	public static final int FILTER_AUTOLEVEL = 1;
	public static final int FILTER_BLUR = 2;
	public static final int FILTER_TONE = 3;
	public static final int FILTER_COLOR = 4;
	public static final int FILTER_BRIGHTNESS = 5; // Brightness
	public static final int FILTER_BILAT = 6;
	public static final int FILTER_MOTIONBLUR = 7;
	public static final int FILTER_PENCILSKETCH = 8;
	
	/**
	 * Set by the filter spinner listener before any show*Dialog call, because showFilterDialog
	 * reads it to choose which slider pair to fill.
	 */
	public int currentFilter = FILTER_BLUR;
	
	public static final int PENCIL_SOFT = 121;
	public static final int PENCIL_MEDIUM = 61;
	public static final int PENCIL_HARD = 21;
		
	MainActivity mainactivity = null;
	
	/**
	 * ffArray and favorite_title are parallel arrays indexed by slot. favorite_title also backs
	 * the favorite spinner's rows, so a title change is written to both, as
	 * onFinishEditFragmentDialog does.
	 */
	private FavoriteFilter[] ffArray;
    private String[] favorite_title;
	/**
	 * filtersSet holds the settings the dialogs edit and the effect tasks apply. filtersSet_old is
	 * the snapshot taken when a filter dialog opens, and it is copied back on cancel.
	 */
	FiltersSetting filtersSet = null;
	FiltersSetting filtersSet_old = null;
	
	/**
	 * Number of favorite slots; loading and saving use this count whatever size is stored.
	 */
	private final int FAVORITE_SIZE = 5;

	CustomSpinner spinnerSave;
	CustomSpinner spinnerFavorite;
	/**
	 * Set once a filter dialog is confirmed. The next favorite pick then opens the naming dialog
	 * to store the current settings into that slot instead of loading it. Cleared once a favorite
	 * is stored or applied.
	 */
	private boolean sbChange = false;	
	
	CustomSpinner spinnerFilter;
	String[] filters_strings;
	private TypedArray filter_imgs;
	
	ImageViewTouch ivDstImage;
	ImageButton btnShare;
    PortraitImage dstImage;
    /**
     * Copy of the picture taken when a filter dialog opens; filterDialogCancel puts it back.
     */
    Mat tempImg;
    private SavedImage savedImage;
    private SavePortraitTask savePortraitTask;
    Matrix matrix = new Matrix();
    /**
     * File of the most recent screen or full-size save, which createShareIntent sends. Each effect
     * pass replaces it with the automatic "~tmp" save.
     */
    File last_save_path = null; 
    
    /**
     * dstImageCreated gates the effect tasks and enables the controls. hideDstABS is the
     * action-bar state toggled by single taps. canPaging remembers the pager state so initFragment
     * can reapply it.
     */
    private boolean dstImageCreated = false;
    private boolean hideDstABS = false;
	private boolean canPaging = true; 
	
	public void loadArrayFavorites()
	{
		// Favorites live under "Favorite_size", "Title_<i>" and the per-slot keys that
		// FiltersSetting.saveToPrefs writes for index i.
		SharedPreferences mSharedPreference1 = PreferenceManager.getDefaultSharedPreferences(mainactivity);
	    int size = mSharedPreference1.getInt("Favorite_size", 0);
	    // Any stored size is replaced by FAVORITE_SIZE. A stored 3, for example, still gives slots
	    // 0 to 4, and a slot with no stored title takes the default below.
	    if (size != FAVORITE_SIZE) size = FAVORITE_SIZE;
	    ffArray = new FavoriteFilter[size]; 
	    favorite_title = new String[size]; 
	
        // The current timestamp serves as a default that no stored title matches, which lets the
        // loop tell an empty slot from a stored one.
        String key = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        
	    for(int i=0;i<size;i++)
	    {
	    	favorite_title[i] = mSharedPreference1.getString("Title_" + i, key);
	    	// the default value itself comes back when nothing is stored for this slot
	    	if (favorite_title[i] == key)
	    	{
	    		// Defaults for empty slots: the soft, median, hard and black-and-white background
	    		// portraits, and every later slot the median one under the default title.
	    		if (i == 0) 
	    		{
	    			String title = mainactivity.getResources().getString(R.string.set_filter_0);
	    			favorite_title[i] = title;
	    			FavoriteFilter ff = new FavoriteFilter(title);
                    ff.initializeFilter(title, FavoriteFilter.SOFT_PORTRAIT);
	    			ffArray[i] = ff;
	    		} else if (i == 1) 
	    		{
	    			String title = mainactivity.getResources().getString(R.string.set_filter_1);
	    			favorite_title[i] = title;
	    			FavoriteFilter ff = new FavoriteFilter(title);
                    ff.initializeFilter(title, FavoriteFilter.MEDIAN_PORTRAIT);
	    			ffArray[i] = ff;
                } else if (i == 2)
	    		{
                    String title = mainactivity.getResources().getString(R.string.set_filter_2);
	    			favorite_title[i] = title;
	    			FavoriteFilter ff = new FavoriteFilter(title);
                    ff.initializeFilter(title, FavoriteFilter.HARD_PORTRAIT);
	    			ffArray[i] = ff;
	    		} else if (i == 3)
	    		{
                    String title = mainactivity.getResources().getString(R.string.set_filter_3);
	    			favorite_title[i] = title;
	    			FavoriteFilter ff = new FavoriteFilter(title);
                    ff.initializeFilter(title, FavoriteFilter.BW_BKG_PORTRAIT);
	    			ffArray[i] = ff;
	    		} else
	    		{
                    String title = mainactivity.getResources().getString(R.string.set_filter_default);
	    			favorite_title[i] = title;
	    			FavoriteFilter ff = new FavoriteFilter(title);
                    ff.initializeFilter(title, FavoriteFilter.MEDIAN_PORTRAIT);
	    			ffArray[i] = ff;
	    		}
	    	} else 
	    	{
				// A stored slot rebuilds its settings from the preference entries saved under the
				// same index i.
				FavoriteFilter ff = new FavoriteFilter(favorite_title[i]);
				FiltersSetting fs = new FiltersSetting();
				fs.loadFromPrefs(mSharedPreference1, i);
				ff.setFiltersSet(fs);
				ffArray[i] = ff;
	    	}
	    }
	   
	}
	
	/**
	 * Writes each slot's title under "Title_<i>" and its settings by index, then commits
	 * synchronously and returns commit's success flag. ffArray must already be filled by
	 * loadArrayFavorites.
	 */
	public boolean saveArrayFavorites()
	{
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainactivity);
	    SharedPreferences.Editor mEdit1 = sp.edit();
	    mEdit1.putInt("Favorite_size", FAVORITE_SIZE);

	    for(int i=0;i<FAVORITE_SIZE;i++)
	    {
	        mEdit1.putString("Title_" + i, ffArray[i].getTitle());

	        ffArray[i].getFiltersSet().saveToPrefs(mEdit1,i);
	    }

	    return mEdit1.commit();
	}
	
	private void setAbsState()
	{
		// The action bar is shown unless a single tap on the image has hidden it.
		mainactivity.setActionBarVisible(!hideDstABS);
	}
	
	public void showDialogStep_12()
	{
		// The training dialog is added only while the pager is on page index 2. It cannot be
		// cancelled, and commitAllowingStateLoss lets the add go through even after the activity
		// has saved its state.
		if (mainactivity.mPager.getCurrentItem() == 2) {
			DialogFragment dlg = new TrainingDialogStep12();
			dlg.setCancelable(false);
			FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
			ft.add(dlg, "TrainingDialogStep12");
			ft.commitAllowingStateLoss();
		}
	}
	
	private void invalidateControls()
	{
		// Each control that acts on the portrait stays disabled until createPortraitImage has
		// built it, and again after deletePortraitImage.
		spinnerFilter.setEnabled(dstImageCreated);
		spinnerFavorite.setEnabled(dstImageCreated);
		spinnerSave.setEnabled(dstImageCreated);
		btnShare.setEnabled(dstImageCreated);
	}

	public void initFragment()
	{
		// Reapplies the pager, action-bar and control states kept in this fragment's fields to the
		// activity's shared views.
		mainactivity.mPager.setPagingEnabled(canPaging);
		setAbsState();
		invalidateControls();
	}

 	  @Override
	    public void onCreate(Bundle savedInstanceState) {
		  	super.onCreate(savedInstanceState);
	   }
 	
		private Intent createShareIntent()
		{
			// If nothing has been saved yet, an automatic "~tmp" save is made first so there is a
			// file to share. With no portrait, last_save_path stays null and the method returns
			// null.
			Intent intent = null;
			if (last_save_path == null)
			{
				saveScreenImage(true);
			}
			if (last_save_path != null)
			{	
				intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setType("image/*");
	            // The saved file is shared through a file Uri built from its path.
	            Uri uri = Uri.fromFile(last_save_path);
	            intent.putExtra(Intent.EXTRA_STREAM, uri);
	        }
            return intent;
	    }
		
	  
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dst_fragment, container, false);
            // The instance is retained across configuration changes, so fields such as dstImage,
            // filtersSet and the favorites survive. onViewCreated then runs again on the same
            // object for each new view.
            setRetainInstance(true);
            return view;
        }
        
        
        
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
      	  super.onViewCreated(view,savedInstanceState);
      	  
      	  // mainactivity is assigned here, not in onCreate, so it stays null until a view exists;
      	  // deletePortraitImage depends on that.
      	  mainactivity = (MainActivity)getActivity();

      	  
        	ivDstImage = (ImageViewTouch) view.findViewById(R.id.ivDstImage);        	
        	ivDstImage.setDisplayType(mainactivity.IMAGE_VIEW_DISPLAY_TYPE);
    		  ivDstImage.setSingleTapListener(
              	      new ImageViewTouch.OnImageViewTouchSingleTapListener() {
              	      @Override
              	          public void onSingleTapConfirmed() {
              	    	  	// Taps toggle the action bar only while no training hint is showing.
              	    	  	if (!mainactivity.showHint)
              	    	  	{
	              	    	  	hideDstABS = !hideDstABS;
	              	    	  	setAbsState();
              	    	  	}
              	      }
              	  });
    		  
      		ivDstImage.setScaleImageListener(
                    new ImageViewTouch.OnScaleImageListener() {
                    @Override
                        public void onScaleImageConfirmed(float scale) {
                    		// When zoomed past 1.0 the pager stops paging, so drags pan the image.
                    		// At 1.0 or less paging returns unless a hint is active. canPaging
                    		// records the choice for initFragment.
                    		if (scale > 1.0f)
                    		{
                    			mainactivity.mPager.setPagingEnabled(false);
                    			canPaging = false;
                    		} else {
                    			if (!mainactivity.showHint)
                    			{
	                    			mainactivity.mPager.setPagingEnabled(true);
	                    			canPaging = true;
                    			}
                    		}
                    }
                });
    		
        	 btnShare = (ImageButton) view.findViewById(R.id.btnShare);
        	 btnShare.setOnClickListener(this);

              filters_strings = mainactivity.getResources().getStringArray(R.array.filters_array);
              // On a retained instance this runs for every new view, so the previous TypedArray is
              // recycled before a new one is obtained.
              if (filter_imgs!=null)
            	  filter_imgs.recycle();
            filter_imgs = mainactivity.getResources().obtainTypedArray(R.array.filter_imgs);

              spinnerFilter = (CustomSpinner) view.findViewById(R.id.spinnerFilter);
              spinnerFilter.setAdapter(new spinnerFilterAdapter(mainactivity, R.layout.filterdropdown, filters_strings));
              // This listener fires even when the same item is picked again, so re-selecting a
              // filter reopens its dialog.
              spinnerFilter.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                  @Override
                  public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                             long arg3) {

                      // Positions follow the filters_array order, not the FILTER_ values. Position
                      // 3 sets FILTER_TONE (3), but position 8 sets FILTER_MASK (0). currentFilter
                      // is set before the dialog opens because showFilterDialog reads it.
                      int position = spinnerFilter.getSelectedItemPosition();

                      switch (position)
                      {
                          case 0: {
                              currentFilter = FILTER_AUTOLEVEL;
                              showFilterOriginDialog();
                          }
                              break;
                          case 1: {
                              currentFilter = FILTER_BLUR;
                              showFilterDialog(position);
                          }
                              break;
                          case 2: {
                              currentFilter = FILTER_MOTIONBLUR;
                              showFilterMotionBlurDialog();
                          }
                              break;
                          case 3: {
                              currentFilter = FILTER_TONE;
                              showFilterDialog(position);
                          }
                              break;
                          case 4: {
                              currentFilter = FILTER_COLOR;
                              showFilterDialog(position);
                          }
                              break;
                          case 5: {
                              currentFilter = FILTER_BRIGHTNESS;
                              showFilterDialog(position);
                          }
                              break;
                          case 6: {
                              currentFilter = FILTER_BILAT;
                              showFilterDialog(position);
                          }
                              break;
                          case 7: {
                              currentFilter = FILTER_PENCILSKETCH;
                              showFilterPencilSketchDialog();
                          }
                              break;
                          case 8: {
                              currentFilter = FILTER_MASK;
                              showFilterDialog(position);
                          }
                              break;
                          default: break;
                      }
                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> arg0) {
                  }
              });

              // Both settings objects must exist before setFavoriteToVariables(0) loads slot 0
              // into filtersSet, so the first favorite is the starting setting for a new portrait.
              filtersSet = new FiltersSetting();
              filtersSet_old = new FiltersSetting();
              loadArrayFavorites();
              setFavoriteToVariables(0);
              spinnerFavorite = (CustomSpinner) view.findViewById(R.id.spinnerFavorite);
              spinnerFavorite.setAdapter(new spinnerFavoriteAdapter(mainactivity, R.layout.favoritedropdown, favorite_title));
              spinnerFavorite.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                  @Override
                  public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                             long arg3) {

                      // After a confirmed filter change (sbChange true), the pick opens the naming
                      // dialog to overwrite this slot. Otherwise the slot's settings are loaded
                      // and applied.
                      int position = spinnerFavorite.getSelectedItemPosition();
                      String itemTxt = spinnerFavorite.getItemAtPosition(position).toString();
                      if (sbChange)
                      {
                          showFavoriteDialog(itemTxt,position);
                      } else
                      {
                          favoriteDialogOpen(position);
                      }
                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> arg0) {
                  }
              });
              spinnerSave = (CustomSpinner) view.findViewById(R.id.spinnerSave);
              setSaveAdapter();
              spinnerSave.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                  @Override
                  public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                             long arg3) {
                      // save_int turns the picked entry into a resolution code for saveImage,
                      // where 0 and 99 have special meanings.
                      int resolution = mainactivity.save_int.get(spinnerSave.getSelectedItemPosition());
                      saveImage(resolution);

                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> arg0) {
                  }
              });


        }

	public void setSaveAdapter()
	{
		// Rebuilds the save spinner from mainactivity.save_string. Before onViewCreated the
		// spinner is null and nothing happens.
		if (spinnerSave != null)
			spinnerSave.setAdapter(new spinnerSaveAdapter(mainactivity, R.layout.savedropdown, mainactivity.save_string));
	}
    private void showFavoriteDialog(String itemTxt, int pos)
    {
        // Opens the naming dialog with the slot's current title and index. Its result returns
        // through onFinishEditFragmentDialog.
        if (mainactivity.mPager.getCurrentItem() == 2) {
            FavoriteDialog dlg = new FavoriteDialog();
            dlg.itemTxt = itemTxt;
            dlg.position = pos;
            FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
            ft.add(dlg, "FavoriteDialog");
            ft.commitAllowingStateLoss();
        }
    }

    public void favoriteDialogOpen(int position)
    {
        // Loads the slot into filtersSet and recomputes the portrait with it. Because the slot was
        // applied rather than stored, the naming dialog is closed if it is open.
        setFavoriteToVariables(position);
        runEffectTask();

        sbChange = false;

        FavoriteDialog dlg = (FavoriteDialog) mainactivity.getSupportFragmentManager().findFragmentByTag("FavoriteDialog");
        if (dlg!=null)
        {
            dlg.dismiss();
        }
    }


/**
 * Drop-down rows show titles read directly from favorite_title, not from the adapter's own copy of
 * the array.
 */
public class spinnerFavoriteAdapter extends ArrayAdapter<String>{
	
	public spinnerFavoriteAdapter(Context context, int textViewResourceId,   String[] objects) {
	  super(context, textViewResourceId, objects);
	}

	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
	 return getCustomDropDownView(position, cnvtView, prnt);
	}
	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt) {
	 return getCustomView(pos, cnvtView, prnt);
	}

	public View getCustomDropDownView(int position, View convertView, ViewGroup parent) {
		  LayoutInflater inflater=mainactivity.getLayoutInflater(); 
		  View row=inflater.inflate(R.layout.favoritedropdown, parent, false);
		  TextView label= (TextView) row.findViewById(R.id.textFavorite);
		  label.setText(favorite_title[position]);
		  
		  return row;
	}
	
	/**
	 * The closed spinner shows the favoriteview layout with no text set, so it looks the same
	 * whatever slot is chosen. Each call inflates a new row and ignores convertView.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {
	 LayoutInflater inflater =  mainactivity.getLayoutInflater(); 	    	
	 View row=inflater.inflate(R.layout.favoriteview, parent, false);

	 return row;
	}
}

/**
 * Drop-down rows pair each filters_strings label with the drawable at the same index in
 * filter_imgs, so both arrays must be kept in the same order.
 */
public class spinnerFilterAdapter extends ArrayAdapter<String> {
	public spinnerFilterAdapter(Context context, int textViewResourceId, String[] objects) {
	  super(context, textViewResourceId, objects);
	}

	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
	 return getCustomDropDownView(position, cnvtView, prnt);
	}
	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt) {
	 return getCustomView(pos, cnvtView, prnt);
	}

	public View getCustomDropDownView(int position, View convertView, ViewGroup parent) {
		  LayoutInflater inflater =  mainactivity.getLayoutInflater(); 		    	
		  View row=inflater.inflate(R.layout.filterdropdown, parent, false);
		  TextView label= (TextView) row.findViewById(R.id.textFilterDrop);
		  label.setText(filters_strings[position]);
		  
		  ImageView icon=(ImageView)row.findViewById(R.id.imageFilterDrop);
		  // getResourceId returns -1 when the entry at this position is not a resource.
		  int id = filter_imgs.getResourceId(position, -1);
		  icon.setImageResource(id);
		 
		  return row;
	}
	
	public View getCustomView(int position, View convertView, ViewGroup parent) {
	 LayoutInflater inflater =  mainactivity.getLayoutInflater(); 	    	
	 View row=inflater.inflate(R.layout.filterview, parent, false);

	 return row;
	}
}

/**
 * Drop-down rows show the save_string entry at the position with a fixed save icon; the closed
 * spinner shows the saveview layout.
 */
public class spinnerSaveAdapter extends ArrayAdapter<String>{
	public spinnerSaveAdapter(Context context, int textViewResourceId, ArrayList<String> save_string) {
	  super(context, textViewResourceId, save_string);
	}

	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
	 return getCustomDropDownView(position, cnvtView, prnt);
	}
	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt) {
	 return getCustomView(pos, cnvtView, prnt);
	}

	public View getCustomDropDownView(int position, View convertView, ViewGroup parent) {
		  LayoutInflater inflater =  mainactivity.getLayoutInflater(); 		    	
		  View row=inflater.inflate(R.layout.savedropdown, parent, false);
		  TextView label= (TextView) row.findViewById(R.id.textSaveDrop);
		  label.setText(mainactivity.save_string.toArray()[position].toString());

		  ImageView icon=(ImageView)row.findViewById(R.id.imageSaveDrop);
		  icon.setImageResource(R.drawable.save);


		  return row;
	}
	
	public View getCustomView(int position, View convertView, ViewGroup parent) {
	 LayoutInflater inflater =  mainactivity.getLayoutInflater(); 	    	
	 View row=inflater.inflate(R.layout.saveview, parent, false);

	 return row;
	}
}

    private void setFavoriteToVariables(int pos)
    {

        // Loads slot pos's settings into the working filtersSet through
        // ImgFilters.copyFiltersSets.
        ImgFilters.copyFiltersSets(ffArray[pos].getFiltersSet(), filtersSet);
    }

    @Override
    public void onFinishEditFragmentDialog(String inputText, int pos) {

        // Stores the confirmed name and the current filtersSet into slot pos, clears sbChange and
        // writes all slots to preferences.
        favorite_title[pos] = inputText;
        ffArray[pos].setTitle(inputText);
        ffArray[pos].setFiltersSet(filtersSet);
        sbChange = false;
        saveArrayFavorites();

    }

    public void showFilterOriginDialog() {
        // Before the levels/tone dialog is added, the settings and picture are backed up for
        // cancel. The view then switches to matToBitmapTranslate(true), and effectsOriginTask
        // recomputes that preview with the current settings.
        if (mainactivity.mPager.getCurrentItem() == 2) {
            FilterOriginDialog dlg = new FilterOriginDialog();
            dlg.titleString = filters_strings[0];
            dlg.checkEqualize = filtersSet.getEqualize();
            dlg.checkTone = filtersSet.getToneOrig();

            dlg.sb1Progress = filtersSet.getLevelOrigProgress();
            dlg.sb2Progress = filtersSet.getToneOrigProgress();

            // These labels show the raw progress values, unlike the centred sliders in
            // showFilterDialog.
            dlg.txt1 = "" + (filtersSet.getLevelOrigProgress());
            dlg.txt2 = "" + (filtersSet.getToneOrigProgress());

            ImgFilters.copyFiltersSets(filtersSet, filtersSet_old);
            tempImg = dstImage.getPicture().clone();

            // Reusing the display matrix keeps the current zoom and pan when the bitmap is
            // swapped.
            Matrix matrix = ivDstImage.getDisplayMatrix();
            ivDstImage.setImageBitmap(dstImage.matToBitmapTranslate(true), matrix, -1, -1);
            ivDstImage.invalidate();

            runEffectOriginTask();

            FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
            ft.add(dlg, "FilterOriginDialog");
            ft.commitAllowingStateLoss();
        }
    }

    public void showFilterMotionBlurDialog() {
        if (mainactivity.mPager.getCurrentItem() == 2) {
            MotionBlurDialog dlg = new MotionBlurDialog();
            dlg.titleString = filters_strings[2];
            // The first slider carries the blur value and the second the angle; only the value
            // gets a text label.
            dlg.sb1Progress = filtersSet.getMotionBlurValue();
            dlg.sb2Progress = filtersSet.getMotionBlurAngle();

            dlg.txt1 = "" + (filtersSet.getMotionBlurValue());


            ImgFilters.copyFiltersSets(filtersSet, filtersSet_old);
            tempImg = dstImage.getPicture().clone();

            FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
            ft.add(dlg, "MotionBlurDialog");
            ft.commitAllowingStateLoss();
        }
    }

    public void showFilterPencilSketchDialog() {
        if (mainactivity.mPager.getCurrentItem() == 2) {
            PencilSketchDialog dlg = new PencilSketchDialog();
            dlg.titleString = filters_strings[7];

            // The blend values drive the sliders, and the blur values are handed to the dialog
            // alongside them.
            dlg.sb1Progress = filtersSet.getPencilBlendObj();
            dlg.sb2Progress = filtersSet.getPencilBlendBkg();

            dlg.txt1 = "" + (filtersSet.getPencilBlendObj());
            dlg.txt2 = "" + (filtersSet.getPencilBlendBkg());

            dlg.pencilBlurObj = filtersSet.getPencilBlurObj();
            dlg.pencilBlurBkg = filtersSet.getPencilBlurBkg();

            ImgFilters.copyFiltersSets(filtersSet, filtersSet_old);
            tempImg = dstImage.getPicture().clone();
            FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
            ft.add(dlg, "PencilSketchDialog");
            ft.commitAllowingStateLoss();
        }
    }

    public void showFilterDialog(int pos) {


        if (mainactivity.mPager.getCurrentItem() == 2) {
            FilterDialog dlg = new FilterDialog();
            // pos only picks the title from filters_strings; currentFilter picks the slider
            // values. FILTER_AUTOLEVEL leaves the sliders at the dialog's own defaults.
            dlg.titleString = filters_strings[pos];
            switch (currentFilter) {
                case FILTER_AUTOLEVEL:
                    break;
                case FILTER_BLUR:
                    dlg.sb1Progress = filtersSet.getBlurObj();
                    dlg.sb2Progress = filtersSet.getBlurBkg();

                    // These sliders are centred on 50, so the labels show progress minus 50: 50
                    // reads "0", 80 reads "30" and 20 reads "-30". The grip and bilateral values
                    // below are shown raw.
                    dlg.txt1 = "" + (filtersSet.getBlurObj() - 50);
                    dlg.txt2 = "" + (filtersSet.getBlurBkg() - 50);
                    break;
                case FILTER_TONE:
                    dlg.sb1Progress = filtersSet.getToneObj();
                    dlg.sb2Progress = filtersSet.getToneBkg();

                    dlg.txt1 = "" + (filtersSet.getToneObj() - 50);
                    dlg.txt2 = "" + (filtersSet.getToneBkg() - 50);
                    break;
                case FILTER_COLOR:
                    dlg.sb1Progress = filtersSet.getSaturObj();
                    dlg.sb2Progress = filtersSet.getSaturBkg();

                    dlg.txt1 = "" + (filtersSet.getSaturObj() - 50);
                    dlg.txt2 = "" + (filtersSet.getSaturBkg() - 50);
                    break;
                case FILTER_MASK:
                    dlg.sb1Progress = filtersSet.getScale();
                    dlg.sb2Progress = filtersSet.getGrip();

                    dlg.txt1 = "" + (filtersSet.getScale() - 50);
                    dlg.txt2 = "" + (filtersSet.getGrip());
                    break;
                case FILTER_BRIGHTNESS:
                    dlg.sb1Progress = filtersSet.getBrightnessObj();
                    dlg.sb2Progress = filtersSet.getBrightnessBkg();

                    dlg.txt1 = "" + (filtersSet.getBrightnessObj() - 50);
                    dlg.txt2 = "" + (filtersSet.getBrightnessBkg() - 50);
                    break;
                case FILTER_BILAT:
                    dlg.sb1Progress = filtersSet.getBilatObj();
                    dlg.sb2Progress = filtersSet.getBilatBkg();

                    dlg.txt1 = "" + (filtersSet.getBilatObj());
                    dlg.txt2 = "" + (filtersSet.getBilatBkg());
                    break;
                default:
                    break;
            }

            // The backups are taken only when a dialog is shown; on other pages nothing is opened
            // or copied.
            ImgFilters.copyFiltersSets(filtersSet, filtersSet_old);

            tempImg = dstImage.getPicture().clone();
            FragmentTransaction ft = mainactivity.getSupportFragmentManager().beginTransaction();
            ft.add(dlg, "FilterDialog");
            ft.commitAllowingStateLoss();
        }
    }

    public void filterDialogOk() {
        // Closes whichever filter dialog is open. Only the first lookup matching an open dialog
        // has any effect.
        FilterDialog dlg = (FilterDialog) mainactivity.getSupportFragmentManager().findFragmentByTag("FilterDialog");
        if (dlg != null) {
            dlg.dismiss();
        }

        FilterOriginDialog dlg1 = (FilterOriginDialog) mainactivity.getSupportFragmentManager().findFragmentByTag("FilterOriginDialog");
        if (dlg1 != null) {
            dlg1.dismiss();
        }

        MotionBlurDialog dlg2 = (MotionBlurDialog) mainactivity.getSupportFragmentManager().findFragmentByTag("MotionBlurDialog");
        if (dlg2 != null) {
            dlg2.dismiss();
        }

        PencilSketchDialog dlg3 = (PencilSketchDialog) mainactivity.getSupportFragmentManager().findFragmentByTag("PencilSketchDialog");
        if (dlg3 != null) {
            dlg3.dismiss();
        }

        // After an accepted change, the picture backup is replaced by an empty Mat.
        tempImg = new Mat();

        runEffectTask();

        // Marks the settings as changed, so the next favorite pick offers to store them.
        sbChange = true;
    }

    public void filterDialogCancel() {

        // Closes any open filter dialog. For the levels dialog, the original-image preview is
        // cancelled before the dialog is dismissed.
        FilterDialog dlg = (FilterDialog) mainactivity.getSupportFragmentManager().findFragmentByTag("FilterDialog");
        if (dlg != null) {
            dlg.dismiss();
        }

        MotionBlurDialog dlg1 = (MotionBlurDialog) mainactivity.getSupportFragmentManager().findFragmentByTag("MotionBlurDialog");
        if (dlg1 != null) {
            dlg1.dismiss();
        }

        FilterOriginDialog dlg2 = (FilterOriginDialog) mainactivity.getSupportFragmentManager().findFragmentByTag("FilterOriginDialog");
        if (dlg2 != null) {
            dstImage.cancelOrigImage();
            dlg2.dismiss();
        }

        PencilSketchDialog dlg3 = (PencilSketchDialog) mainactivity.getSupportFragmentManager().findFragmentByTag("PencilSketchDialog");
        if (dlg3 != null) {
            dlg3.dismiss();
        }

        // The picture and settings are restored before the bitmap is rebuilt, so the view shows
        // the state from before the dialog opened. Recomputing takes the portrait's stages back
        // from a preview too, so a later Ok with the previewed values still applies them.
        dstImage.setPicture(tempImg);
        ImgFilters.copyFiltersSets(filtersSet_old, filtersSet);
        dstImage.computePicture();
        Bitmap bmp = dstImage.matToBitmapTranslate(false);
        ivDstImage.setImageBitmap(bmp);
        ivDstImage.invalidate();

    }

    public void runEffectTask() {
        // Does nothing before createPortraitImage or after deletePortraitImage, when dstImage is
        // null or dstImageCreated is false.
        if ((dstImage != null)&&(dstImageCreated)) {
            effectsTask et = new effectsTask();
            et.execute();
        }
    }

    public void runEffectOriginTask() {
        if ((dstImage != null)&&(dstImageCreated)) {
            effectsOriginTask et = new effectsOriginTask();
            et.execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShare:
                // Share opens the system chooser for the intent that createShareIntent builds.
                Intent intent = createShareIntent();
                startActivity(Intent.createChooser(intent,mainactivity.getResources().getString(R.string.select_share)));
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes the portrait with filtersSet off the UI thread. On the UI thread it then makes
     * the automatic "~tmp" save, shows the new bitmap and closes the progress dialog. Exceptions
     * during the computation are printed, and the display still refreshes.
     */
    class effectsTask extends AsyncTask<Void, Void, Boolean> {
        MyProgressDialog progressDialog;
        boolean fromMask = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = MyProgressDialog.show(mainactivity);
        }

        @Override
        protected Boolean doInBackground(Void... result)
        {
            boolean b = false;
            try {
                dstImage.setFiltersSetting(filtersSet);
                b = dstImage.computePicture();


            } catch (Exception e) {
                e.printStackTrace();
            }

            return b ;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // This keeps last_save_path pointing at the newest filtered image, so sharing sends
            // what is on screen.
            saveScreenImage(true);

            Matrix matrix = ivDstImage.getDisplayMatrix();
            ivDstImage.setImageBitmap(dstImage.matToBitmapTranslate(false), matrix, -1, -1);
            ivDstImage.invalidate();

            // Any exception from dismissing is swallowed so the remaining steps still run.
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }

            // During the training hint, finishing an effect pass opens hint step 12 unless
            // fromMask is set.
            if (mainactivity.showHint)
            {
                if (!fromMask)
                {
                    showDialogStep_12();
                }
            }
            setAbsState();
        }
    }

    /**
     * Works like effectsTask but resets and recomputes the original-image stage, shows it with
     * matToBitmapTranslate(true) and makes no automatic save. Its background result is always
     * false.
     */
    class effectsOriginTask extends AsyncTask<Void, Void, Boolean> {
        MyProgressDialog progressDialog;
        boolean fromMask = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = MyProgressDialog.show(mainactivity);
        }

        @Override
        protected Boolean doInBackground(Void... result)
        {
            try {
                dstImage.setFiltersSetting(filtersSet);
                dstImage.cancelOrigImage();
                dstImage.computeOrig();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            Matrix matrix = ivDstImage.getDisplayMatrix();
            ivDstImage.setImageBitmap(dstImage.matToBitmapTranslate(true), matrix, -1, -1);
            ivDstImage.invalidate();

            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }

            setAbsState();
        }
    }
	  
	  
	  public void createPortraitImage()
	  {
		// Loads the object image and the label mask through the activity. Both are needed before
		// the PortraitImage can be built.
		Mat matObj = mainactivity.loadMat("obj_mini", false, true);		  
		Mat  matMask = mainactivity.loadPngMask("mask");

		Mat mask = new Mat(matMask.size(),matMask.type());
		// pixels marked 2 are cleared, every other non-zero pixel becomes 255
		Core.inRange(matMask, new Scalar(2),new Scalar(2),mask);
		matMask.setTo(new Scalar(0),mask);
		// Here matMask serves as its own mask, so only pixels that are still non-zero become 255.
		// Labels 0, 1, 2 and 3 end as 0, 255, 0 and 255.
		matMask.setTo(new Scalar(255),matMask);

		// dstImageCreated must be true before the effect task starts, since runEffectTask and the
		// controls check it. The unfiltered bitmap is shown until the task replaces it; it is made
		// before the task starts, since the task rewrites the picture.
		dstImage = new PortraitImage(matObj, matMask, filtersSet);
		dstImageCreated = true;
		Bitmap bmp = dstImage.matToBitmapTranslate(false);
		if ((dstImage != null)&&(dstImageCreated)) {
			effectsTask et = new effectsTask();
			et.execute();
		}

		ivDstImage.setImageBitmap(bmp);
		ivDstImage.invalidate();
	  }

	  public void deletePortraitImage()
	  {
		 // Acts only after onViewCreated has set mainactivity and ivDstImage. dstImageCreated is
		 // cleared first so later runEffectTask calls do nothing.
		 if (mainactivity != null)
		 {
		     dstImageCreated = false;
			 ivDstImage.setImageBitmap(null);
			 dstImage = null;
		 }
	  }
     
	  private void saveScreenImage(boolean auto)
	  {
		  if (dstImage != null)
		  {
			   String filename;
			   // Automatic saves all use the fixed name "~tmp", each replacing the last; manual
			   // saves use a yyyyMMdd_HHmmss timestamp. The media scanner is told about the file,
			   // and its callback does nothing.
			   if (auto)
			   {
				   filename = "~tmp";
			   } else 
			   {
			       filename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
			   }

		   	   mainactivity.savePicture(dstImage.getPicture(), filename);
		   	   last_save_path = mainactivity.getSDPictureFile(filename);
		   	   MediaScannerConnection.scanFile(mainactivity, new String[] { last_save_path.getAbsolutePath() }, null,
		   	       new MediaScannerConnection.OnScanCompletedListener() {
		                   @Override
		                   public void onScanCompleted(String path, Uri uri) {
		          }
		   	   });
		  }
	  }
	  
	  public void saveImage(int resolution) {
		  
        // Code 0 saves the screen-size picture and shows the saved toast only on page 2. Code 99
        // asks for the portrait's size scaled by scaleOrigin on each side: a 600×400 portrait with
        // scaleOrigin 3 gives 600*400*3*3 = 2,160,000. Any other code goes to SavePortraitTask
        // unchanged.
        switch (resolution)
        {
        case 0: { 
        	saveScreenImage(false); 
		  	  		if (mainactivity.mPager.getCurrentItem() == 2)  {
		  	  		mainactivity.showToast(mainactivity.getResources().getString(R.string.warning_save_portrait));
		  	    	} break; }
        case 99: { int scale_result = dstImage.getWidth()*dstImage.getHeight()*mainactivity.scaleOrigin*mainactivity.scaleOrigin;
						goAsyncSavePortrait(scale_result); break; }
        default: goAsyncSavePortrait(resolution);
        }
         
	  }
	  /**
	   * Deletes the external cache directory and everything in it. A missing cache or any
	   * exception is ignored.
	   */
	  public static void trimCache(Context context) {
	      try {
	          File dir = context.getExternalCacheDir();
	          if (dir != null && dir.isDirectory()) {
	              deleteDir(dir);
	          }
	      } catch (Exception e) {
	      }
	  }

	  /**
	   * Deletes children first and stops, returning false, at the first failure, so the directory
	   * itself is kept. A plain file is simply deleted, and the result is File.delete's.
	   */
	  public static boolean deleteDir(File dir) {
	      if (dir != null && dir.isDirectory()) {
	          String[] children = dir.list();
	          for (int i = 0; i < children.length; i++) {
	              boolean success = deleteDir(new File(dir, children[i]));
	              if (!success) {
	                  return false;
	              }
	          }
	      }

	      return dir.delete();
	  }
	  private void goAsyncSavePortrait(int _resolution) {
		  	// The resolution is set before execute so that onPreExecute can pass it to SavedImage.
		  	// The cache is cleared first, on the calling thread.
		  	savePortraitTask = new SavePortraitTask();
		  	savePortraitTask._resolution = _resolution;
	        trimCache(mainactivity);
	        savePortraitTask.execute();
	  }
	  
	/**
	 * Handles the larger saves. onPreExecute names the file and builds a SavedImage from the
	 * original image on the UI thread, and doInBackground runs its computation. onPostExecute
	 * writes the EXIF orientation, scans the file, records it for sharing and reports success or
	 * error.
	 */
	private class SavePortraitTask extends AsyncTask<Void, Void, Void> {
		  		public int _resolution;
		        MyProgressDialog progressDialog;
		        private File _file;
		        private String _filename, _public_path;
		        private boolean bErrorSave;
		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();
			    	// One timestamp names both _file and the picture SavedImage writes, so
			    	// onPostExecute can find the JPEG under that name.
			    	_filename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
					_file = mainactivity.getSDPictureFile(_filename);
		    		createSavedImage();
		            progressDialog = MyProgressDialog.show(mainactivity, mainactivity.getResources().getString(R.string.progressbar_title),"");

		        }

		        @Override
		        protected Void doInBackground(Void... result) {
		        	    	savedImage.compute();

		            return null;
		        }

		        @Override
		        protected void onPostExecute(Void result) {
		            super.onPostExecute(result);
		        	try {
						// This path joins the public Pictures folder and _filename, so it must
						// match the folder and name given to SavedImage in createSavedImage. An
						// IOException here is printed and skipped.
						ExifInterface exif = new ExifInterface(_public_path + File.separator + _filename + ".jpg");

						int orient = ExifInterface.ORIENTATION_NORMAL;

						// Maps the original rotation in degrees to the EXIF tag, so 90 becomes
						// ORIENTATION_ROTATE_90. Any value other than 0, 90, 180 or 270 leaves
						// ORIENTATION_NORMAL.
						switch (mainactivity.original_image_orientation) {
							case 0:
								orient = ExifInterface.ORIENTATION_NORMAL;
								break;
							case 90:
								orient = ExifInterface.ORIENTATION_ROTATE_90;
								break;
							case 180:
								orient = ExifInterface.ORIENTATION_ROTATE_180;
								break;
							case 270:
								orient = ExifInterface.ORIENTATION_ROTATE_270;
						}
						exif.setAttribute(ExifInterface.TAG_ORIENTATION,
								"" + orient);
						exif.saveAttributes();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        	
				   	   // _file is null when the public Pictures folder can't be made; nothing was written.
				   	   if (_file != null)
				   	   MediaScannerConnection.scanFile(mainactivity, new String[] { _file.getAbsolutePath() }, null,
				   	       new MediaScannerConnection.OnScanCompletedListener() {
				                   @Override
				                   public void onScanCompleted(String path, Uri uri) {
				          }
		                   });
		        	try {
		                progressDialog.dismiss();
		                progressDialog = null;
		            } catch (Exception e) {
		            }
		        	// Share now sends the full-size file until the next effect pass replaces
		        	// last_save_path with "~tmp".
		        	last_save_path = _file;

		        	bErrorSave = savedImage.savingWithError();
		        	if (bErrorSave)
		        	{
		        		mainactivity.showToast(mainactivity.getResources().getString(R.string.warning_error_save_portrait));
		        	} else {
		        		mainactivity.showToast(mainactivity.getResources().getString(R.string.warning_save_portrait));
		        	}
		  		  
		  		  
		        }
		        
				private void createSavedImage()
				{
		      		// Cleans the label mask as createPortraitImage does: label 2 is cleared and
		      		// every other non-zero label becomes 255.
		      		Mat mask = mainactivity.loadPngMask("mask");
		      		Mat temp = new Mat(mask.size(),mask.type());
		      		Core.inRange(mask, new Scalar(2),new Scalar(2),temp);
		      		mask.setTo(new Scalar(0),temp);
		      		mask.setTo(new Scalar(255),mask);
		      		// The mask is turned to fit the original image before SavedImage receives it,
		      		// together with the source uri, scale, resolution, settings, three folders and
		      		// names.
		      		setRotateMat(mask, mainactivity.original_image_orientation);
					savedImage = new SavedImage(mainactivity.original_image_uri, mainactivity.scaleOrigin, _resolution);
					savedImage.setFiltersSetting(filtersSet);
					savedImage.setMask(mask);
					savedImage.context = mainactivity;
					String path_private = mainactivity.getExternalFilesDir(null).getAbsolutePath();
					String path_cache = mainactivity.getExternalCacheDir().getAbsolutePath();
					// The public folder is a subfolder named applicationName under the shared
					// Pictures directory.
					String path_public = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),mainactivity.applicationName).getAbsolutePath();
					savedImage.setPaths(path_private, path_cache, path_public);
					_public_path = path_public;
					savedImage.setPictureName(_filename);
					savedImage.setApplicationName(mainactivity._englishAppName);
					
				}
				private void setRotateMat(Mat _mask, int _orientationMask)
				{
					// Orientation 90 turns the mask 270, 180 turns it 180 and 270 turns it 90.
					// Zero and any other value leave it as it is.
					switch (_orientationMask)
					{
					case 0 : break;
					case 90: rotateMat(_mask, 270); break;
					case 180: rotateMat(_mask, 180); break;
					case 270: rotateMat(_mask, 90); break;
					
					}
				}
				private void rotateMat(Mat mat, int angle)
				{
					// Transposing and then mirroring left-right (code 1) turns the mask 90 degrees
					// clockwise, and transposing then mirroring top-bottom (code 0) turns it 270.
					// Flipping both axes (-1) gives 180. A 2×3 mask becomes 3×2 for 90 and 270.
					switch (angle)
					{
					case 0: break;
					case 90: Core.flip(mat.t(), mat, 1 ); break;
					case 180: Core.flip(mat, mat, -1 ); break;
					case 270: Core.flip(mat.t(), mat, 0 ); break;
					
					}
				}

		    }
		  
		  
}
