/*
 * Pairs a title with a FiltersSetting preset. getFiltersSet returns the held object itself, so
 * changes made through it alter this preset. setFiltersSet passes both the given and the held
 * settings to ImgFilters.copyFiltersSets and keeps the same held object.
 */
package com.caldenex.portraitlens;

public class FavoriteFilter {
	
	public static final int SOFT_PORTRAIT = 1;
	public static final int MEDIAN_PORTRAIT = 2;
	public static final int HARD_PORTRAIT = 3;
	public static final int BW_BKG_PORTRAIT = 4;

	private String _title = "default";
	private FiltersSetting _fs;
	
	
	public FavoriteFilter(String title) {
		_title = title;
		_fs = new FiltersSetting();
	}
	
	
	public void setTitle(String title) {
		_title = title;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public void setFiltersSet(FiltersSetting fs) {
		ImgFilters.copyFiltersSets(fs, _fs);
	}
	
	public  FiltersSetting getFiltersSet() {
		return _fs;
	}
	
	/**
	 * The title is always replaced. An unknown style changes no settings, and each known style
	 * sets only its listed values, leaving the rest as they were.
	 */
	public void initializeFilter(String title, int style) {
		_title = title;
		
		switch (style) {
		case SOFT_PORTRAIT:
			_fs.setGrip(25);
			_fs.setBlurBkg(40);
			_fs.setSaturBkg(45);
			break;
		case MEDIAN_PORTRAIT:
			_fs.setScale(48);
			_fs.setGrip(27);
			_fs.setBlurObj(55);
			_fs.setBlurBkg(35);
			_fs.setSaturObj(55);
			_fs.setSaturBkg(40);
			break;
		case HARD_PORTRAIT:
			_fs.setScale(46);
			_fs.setGrip(29);
			_fs.setBlurObj(60);
			_fs.setBlurBkg(25);
			_fs.setSaturObj(58);
			_fs.setSaturBkg(30);
			_fs.setBrightnessBkg(45);
			break;
		case BW_BKG_PORTRAIT:
			_fs.setScale(48);
			_fs.setGrip(27);
			_fs.setBlurBkg(60);
			_fs.setSaturObj(55);
			_fs.setSaturBkg(0);
			break;
		default:
		}
	}
}
