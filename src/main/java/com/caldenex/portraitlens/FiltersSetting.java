/*
 * Holds one set of filter parameters as plain ints and booleans, each with a setter and getter,
 * and can read or write the whole set in SharedPreferences under keys suffixed with a slot index.
 * The dialogs call the setters as their sliders and checkboxes change. loadFromPrefs and
 * saveToPrefs use the same key names, so a value survives a save and reload only while both lists
 * stay in step.
 */
package com.caldenex.portraitlens;

import android.content.SharedPreferences;

public class FiltersSetting {
	
	/**
	 * The 50 defaults sit at the centre of the 0–100 sliders that FilterDialog shows as offsets
	 * from 50, so such a slider starts out showing 0. The bilateral fields and _grip start at 0
	 * and are shown raw.
	 */
	private int _blurObj = 50;
	private int _blurBkg = 50;
	private int _motionBlurValue = 0;
	private int _motionBlurAngle = 0;
	private int _toneObj = 50;
	private int _toneBkg = 50;
	private int _saturObj = 50;
	private int _saturBkg = 50;
	private int _brightnessObj = 50;
	private int _brightnessBkg = 50;
	private int _bilatObj = 0;
	private int _bilatBkg = 0;
	private int _scale = 50;
	private int _grip = 0;
	private boolean _bEqualize = false;
	/**
	 * Level and tone progress start at 100, the same full position FilterOriginDialog gives its
	 * sliders by default.
	 */
	private int _levelProgress = 100;
	private boolean _autoTone = false;
	private int _toneProgress = 100;
	private int _pencilBlurObj = 0;
	private int _pencilBlurBkg = 0;
	private int _pencilBlendObj = 100;
	private int _pencilBlendBkg = 100;
	
	/**
	 * Package-private, so only code in this package can create instances; every field starts at
	 * the default above.
	 */
	FiltersSetting() {}
	
	/**
	 * Setters store the value as given, with no clamping. A slider passes its raw position, so the
	 * stored range is whatever that slider's maximum allows.
	 */
	public void setBlurObj(int i) {
		_blurObj = i;
	}
	
	public void setBlurBkg(int i) {
		_blurBkg = i;
	}
	
	public void setMotionBlurValue(int i) {
		_motionBlurValue = i;
	}
	
	public void setMotionBlurAngle(int i) {
		_motionBlurAngle = i;
	}
	
	public void setSaturObj(int i) {
		_saturObj = i;
	}
	
	public void setSaturBkg(int i) {
		_saturBkg = i;
	}
	
	public void setToneObj(int i) {
		_toneObj = i;
	}
	
	public void setToneBkg(int i) {
		_toneBkg = i;
	}
	
	public void setBrightnessObj(int i) {
		_brightnessObj = i;
	}
	
	public void setBrightnessBkg(int i) {
		_brightnessBkg = i;
	}
	
	public void setBilatObj(int i) {
		_bilatObj = i;
	}
	
	public void setBilatBkg(int i) {
		_bilatBkg = i;
	}
	
	public void setScale(int i) {
		_scale = i;
	}
	
	public void setGrip(int i) {
		_grip = i;
	}
	
	public void setEqualize(boolean b) {
		_bEqualize = b;
	}
	
	public void setLevelOrigProgress(int i) {
		_levelProgress = i;
	}
	
	public void setToneOrig(boolean b) {
		_autoTone = b;
	}
	
	public void setToneOrigProgress(int i) {
		_toneProgress = i;
	}
	
	public void setPencilBlurObj(int i) {
		_pencilBlurObj = i;
	}
	
	public void setPencilBlurBkg(int i) {
		_pencilBlurBkg = i;
	}
	
	public void setPencilBlendObj(int i) {
		_pencilBlendObj = i;
	}
	
	public void setPencilBlendBkg(int i) {
		_pencilBlendBkg = i;
	}
	
	public int getBlurObj() {
		return _blurObj;
	}
	
	public int getBlurBkg() {
		return _blurBkg;
	}
	
	public int getMotionBlurValue() {
		return _motionBlurValue;
	}
	
	public int getMotionBlurAngle() {
		return _motionBlurAngle;
	}
	
	public int getSaturObj() {
		return _saturObj;
	}
	
	public int getSaturBkg() {
		return _saturBkg;
	}
	
	public int getToneObj() {
		return _toneObj;
	}
	
	public int getToneBkg() {
		return _toneBkg;
	}
	
	public int getBrightnessObj() {
		return _brightnessObj;
	}
	
	public int getBrightnessBkg() {
		return _brightnessBkg;
	}
	
	public int getBilatObj() {
		return _bilatObj;
	}
	
	public int getBilatBkg() {
		return _bilatBkg;
	}
	
	public int getScale() {
		return _scale;
	}
	
	public int getGrip() {
		return _grip;
	}
	
	public boolean getEqualize() {
		return _bEqualize;
	}
	
	public int getLevelOrigProgress() {
		return _levelProgress;
	}
	
	public boolean getToneOrig() {
		return _autoTone;
	}
	
	public int getToneOrigProgress() {
		return _toneProgress;
	}
	
	public int getPencilBlurObj() {
		return _pencilBlurObj;
	}
	
	public int getPencilBlurBkg() {
		return _pencilBlurBkg;
	}
	
	public int getPencilBlendObj() {
		return _pencilBlendObj;
	}
	
	public int getPencilBlendBkg() {
		return _pencilBlendBkg;
	}
	
	/**
	 * Each key is a base name plus the slot index, so idx 3 reads "BlurObj_3". The field's current
	 * value is the fallback, so a missing key leaves that field unchanged rather than resetting it
	 * to its default. A key stored with a different type makes getInt or getBoolean throw
	 * ClassCastException.
	 */
	public void loadFromPrefs(SharedPreferences prefs, int idx) {
		
		// load filter settings
		_blurObj = prefs.getInt("BlurObj_" + idx, _blurObj);
		_blurBkg = prefs.getInt("BlurBkg_" + idx, _blurBkg);
		_motionBlurValue = prefs.getInt("MotionBlurValue_" + idx, _motionBlurValue);
		_motionBlurAngle = prefs.getInt("MotionBlurAngle_" + idx, _motionBlurAngle);
		_saturObj = prefs.getInt("SaturObj_" + idx, _saturObj);
		_saturBkg = prefs.getInt("SaturBkg_" + idx, _saturBkg);
		_toneObj = prefs.getInt("ToneObj_" + idx, _toneObj);
		_toneBkg = prefs.getInt("ToneBkg_" + idx, _toneBkg);
		_brightnessObj = prefs.getInt("BrightnessObj_" + idx, _brightnessObj);
		_brightnessBkg = prefs.getInt("BrightnessBkg_" + idx, _brightnessBkg);
		_bilatObj = prefs.getInt("BilatObj_" + idx, _bilatObj);
		_bilatBkg = prefs.getInt("BilatBkg_" + idx, _bilatBkg);
		_scale = prefs.getInt("Scale_" + idx, _scale);
		_grip = prefs.getInt("Grip_" + idx, _grip);
		// _bEqualize lives under "Autolevel_", a key that doesn't match the field name.
		// saveToPrefs uses the same key, and renaming it on one side only would lose values saved
		// earlier.
		_bEqualize = prefs.getBoolean("Autolevel_" + idx, _bEqualize);
		_levelProgress = prefs.getInt("LevelProgress_" + idx, _levelProgress);
		_autoTone = prefs.getBoolean("AutoTone_" + idx, _autoTone);
		_toneProgress = prefs.getInt("ToneProgress_" + idx, _toneProgress);
		_pencilBlurObj = prefs.getInt("PencilBlurObj_" + idx, _pencilBlurObj);
		_pencilBlurBkg = prefs.getInt("PencilBlurBkg_" + idx, _pencilBlurBkg);
		_pencilBlendObj = prefs.getInt("PencilBlendObj_" + idx, _pencilBlendObj);
		_pencilBlendBkg = prefs.getInt("PencilBlendBkg_" + idx, _pencilBlendBkg);
		
	}
	
	/**
	 * Only stages the values on the editor: nothing is persisted until the caller calls commit or
	 * apply. Saving with another idx writes a separate set of keys, so several slots can coexist
	 * in one preferences file.
	 */
	public void saveToPrefs(SharedPreferences.Editor mEdit, int idx) {
		
		// save filter settings
		mEdit.putInt("BlurObj_" + idx, _blurObj);
		mEdit.putInt("BlurBkg_" + idx, _blurBkg);
		mEdit.putInt("MotionBlurValue_" + idx, _motionBlurValue);
		mEdit.putInt("MotionBlurAngle_" + idx, _motionBlurAngle);
		mEdit.putInt("SaturObj_" + idx, _saturObj);
		mEdit.putInt("SaturBkg_" + idx, _saturBkg);
		mEdit.putInt("ToneObj_" + idx, _toneObj);
		mEdit.putInt("ToneBkg_" + idx, _toneBkg);
		mEdit.putInt("BrightnessObj_" + idx, _brightnessObj);
		mEdit.putInt("BrightnessBkg_" + idx, _brightnessBkg);
		mEdit.putInt("BilatObj_" + idx, _bilatObj);
		mEdit.putInt("BilatBkg_" + idx, _bilatBkg);
		mEdit.putInt("Scale_" + idx, _scale);
		mEdit.putInt("Grip_" + idx, _grip);
		// The key must stay "Autolevel_" to match what loadFromPrefs reads back into _bEqualize.
		mEdit.putBoolean("Autolevel_" + idx, _bEqualize);
		mEdit.putInt("LevelProgress_" + idx, _levelProgress);
		mEdit.putBoolean("AutoTone_" + idx, _autoTone);
		mEdit.putInt("ToneProgress_" + idx, _toneProgress);
		mEdit.putInt("PencilBlurObj_" + idx, _pencilBlurObj);
		mEdit.putInt("PencilBlurBkg_" + idx, _pencilBlurBkg);
		mEdit.putInt("PencilBlendObj_" + idx, _pencilBlendObj);
		mEdit.putInt("PencilBlendBkg_" + idx, _pencilBlendBkg);
	}

}
