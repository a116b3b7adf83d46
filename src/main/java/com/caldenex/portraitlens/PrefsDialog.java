/*
 * Shows a preferences dialog that loads the saved settings through MainActivity, lets the user
 * edit them with check boxes and spinners, and writes them back when OK is pressed. onCreateView
 * reads each stored value into a private working field, sets the widgets from those fields, then
 * attaches listeners that update only the fields. onClick either drops the working fields on
 * Cancel, or on OK saves them as preferences, copies them into MainActivity's public fields and
 * calls setPrefs. The widget listeners and onClick share state only through the underscore fields,
 * so nothing reaches MainActivity before OK.
 */
package com.caldenex.portraitlens;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.Arrays;

import org.opencv.core.Scalar;

/**
 * The activity hosting this fragment must be a MainActivity, because onCreateView casts
 * getActivity() to it.
 */
public class PrefsDialog extends DialogFragment implements View.OnClickListener {

    MainActivity mainactivity;

    Button btnOk;
    Button btnCancel;
    CheckBox speedOptimization;
    CheckBox startAppWithLastImage;
    CheckBox zoomShow;
    Spinner zoom_size_scale;
    Spinner colorMask;
    Spinner brushObj;
    Spinner brushBkg;

    String [] zoom_strings;
    String [] colors_strings;
    String [] colors_values_strings;

    /**
     * Working copies of each setting; the initializers are the defaults used when no preference
     * has been stored yet.
     */
    private boolean _speedOptimization = true;
    private boolean _startAppWithLastImage = true;
    private boolean _zoomShow = true;
    private double _zoom_size_scale = 2.5;
    /**
     * Brush colors are packed ARGB ints; 0xff00ff00 equals -16711936 as a signed int, and
     * 0xffff0000 equals -65536.
     */
    private int _brushObj = 0xff00ff00;
    private int _brushBkg = 0xffff0000;
    private Scalar _colorMask;
    private String _stringColorMask = "White";

    /**
     * Compares by reference, so only the shared Scalar constants on MainActivity match; for any
     * other Scalar the previous name is kept.
     */
    private void setStringFromScalar(Scalar colorMask){
        if(colorMask == MainActivity.WHITE_COLOR)
            _stringColorMask = "White";
        else if(colorMask == MainActivity.RED_COLOR)
            _stringColorMask = "Red";
        else if(colorMask == MainActivity.GREEN_COLOR)
            _stringColorMask = "Green";
        else if(colorMask == MainActivity.BLUE_COLOR)
            _stringColorMask = "Blue";
        else if(colorMask == MainActivity.YELLOW_COLOR)
            _stringColorMask = "Yellow";
        else if(colorMask == MainActivity.CYAN_COLOR)
            _stringColorMask = "Cyan";
        else if(colorMask == MainActivity.MAGENTA_COLOR)
            _stringColorMask = "Magenta";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainactivity = (MainActivity) getActivity();

        // Every setting is read before the layout is inflated, so the widgets can be initialized
        // from the loaded values.
        getDialog().setTitle(mainactivity.getResources().getString(R.string.preferences_title));

        _speedOptimization = mainactivity.loadBoolPrefs("speedOptimization", _speedOptimization);
        _startAppWithLastImage = mainactivity.loadBoolPrefs("startAppWithLastImage", _startAppWithLastImage);
        _zoomShow = mainactivity.loadBoolPrefs("zoomShow", _zoomShow);
        // Brush colors are stored as decimal strings, e.g. "-16711936" for the default object
        // brush, and Integer.parseInt accepts the sign.
        _brushObj = Integer.parseInt(mainactivity.loadStringPrefs("brushObj", String.valueOf(_brushObj)));
        _brushBkg = Integer.parseInt(mainactivity.loadStringPrefs("brushBkg", String.valueOf(_brushBkg)));
        _zoom_size_scale = Double.parseDouble(mainactivity.loadStringPrefs("zoom_size_scale", String.valueOf(_zoom_size_scale)));
        _stringColorMask = mainactivity.loadStringPrefs("stringColorMask", _stringColorMask);
        // The Scalar is rebuilt from its stored name, since only the name is persisted.
        _colorMask = mainactivity.setScalarColorMask(_stringColorMask);

        final View view = inflater.inflate(R.layout.preferences_dialog, container);

        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);

        speedOptimization = (CheckBox) view.findViewById(R.id.speedOptimization);
        startAppWithLastImage = (CheckBox) view.findViewById(R.id.startAppWithLastImage);
        zoomShow = (CheckBox) view.findViewById(R.id.zoomShow);

        zoom_size_scale = (Spinner) view.findViewById(R.id.zoom_size_scale);
        colorMask = (Spinner) view.findViewById(R.id.colorMask);
        brushObj = (Spinner) view.findViewById(R.id.brushObj);
        brushBkg = (Spinner) view.findViewById(R.id.brushBkg);

        // The boxes are checked before their listeners are attached, so setting the initial state
        // does not trigger the toggles below.
        speedOptimization.setChecked(_speedOptimization);
        startAppWithLastImage.setChecked(_startAppWithLastImage);
        zoomShow.setChecked(_zoomShow);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        speedOptimization.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flips the field rather than reading isChecked; it stays in step with the box
                // because the two start equal and every change fires this once.
                _speedOptimization = !_speedOptimization;
            }
        });

        startAppWithLastImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _startAppWithLastImage = !_startAppWithLastImage;
            }
        });

        zoomShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _zoomShow = !_zoomShow;
            }
        });

        zoom_strings = mainactivity.getResources().getStringArray(R.array.zoom_size);
        ArrayAdapter<String> adapterZoom = new ArrayAdapter<>(mainactivity, android.R.layout.simple_spinner_item, zoom_strings);
        adapterZoom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoom_size_scale.setAdapter(adapterZoom);
        // Spinner order is 3.0, 2.5, 2.0; a stored 2.0 selects position 2, and any value other
        // than 2.0 or 3.0 falls back to position 1, i.e. 2.5.
        if(_zoom_size_scale == 2.0) zoom_size_scale.setSelection(2);
        else if(_zoom_size_scale == 3.0) zoom_size_scale.setSelection(0);
        else zoom_size_scale.setSelection(1);

        zoom_size_scale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The inverse of the mapping above, so reselecting the initial item writes back
                // the same scale.
                if(position == 0) {
                    _zoom_size_scale = 3.0;
                } else if (position == 1){
                    _zoom_size_scale = 2.5;
                } else if (position == 2){
                    _zoom_size_scale = 2.0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        colors_strings = mainactivity.getResources().getStringArray(R.array.brush_colors);
        ArrayAdapter<String> adapterColors = new ArrayAdapter<>(mainactivity, android.R.layout.simple_spinner_item, colors_strings);
        adapterColors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorMask.setAdapter(adapterColors);
        // Positions follow the order of the brush_colors array: white, red, green, blue, yellow,
        // cyan, magenta; an unmatched Scalar leaves the spinner's default selection.
        if(_colorMask == MainActivity.WHITE_COLOR)colorMask.setSelection(0);
        else if(_colorMask == MainActivity.RED_COLOR) colorMask.setSelection(1);
        else if(_colorMask == MainActivity.GREEN_COLOR) colorMask.setSelection(2);
        else if(_colorMask == MainActivity.BLUE_COLOR) colorMask.setSelection(3);
        else if(_colorMask == MainActivity.YELLOW_COLOR) colorMask.setSelection(4);
        else if(_colorMask == MainActivity.CYAN_COLOR) colorMask.setSelection(5);
        else if(_colorMask == MainActivity.MAGENTA_COLOR) colorMask.setSelection(6);


        colorMask.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside 0 to 6 leave _colorMask unchanged.
                switch (position) {
                    case 0:
                        _colorMask = MainActivity.WHITE_COLOR;
                        break;
                    case 1:
                        _colorMask = MainActivity.RED_COLOR;
                        break;
                    case 2:
                        _colorMask = MainActivity.GREEN_COLOR;
                        break;
                    case 3:
                        _colorMask = MainActivity.BLUE_COLOR;
                        break;
                    case 4:
                        _colorMask = MainActivity.YELLOW_COLOR;
                        break;
                    case 5:
                        _colorMask = MainActivity.CYAN_COLOR;
                        break;
                    case 6:
                        _colorMask = MainActivity.MAGENTA_COLOR;
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Parallel to brush_colors: entry i holds the int value, as a decimal string, of the color
        // named at index i, so both arrays must keep the same length and order.
        colors_values_strings = mainactivity.getResources().getStringArray(R.array.brush_colors_value);

        // Both brush spinners reuse the mask spinner's adapter, so their positions index the same
        // color names.
        brushObj.setAdapter(adapterColors);
        String tempColor = String.valueOf(_brushObj);
        // Finds the stored int by matching its string form against the value array; indexOf gives
        // -1 when there is no equal entry.
        int position = Arrays.asList(colors_values_strings).indexOf(tempColor);
        brushObj.setSelection(position);

        brushObj.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position is looked up in the value array and parsed back to the int
                // color.
                _brushObj = Integer.parseInt(colors_values_strings[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        brushBkg.setAdapter(adapterColors);
        tempColor = String.valueOf(_brushBkg);
        position = Arrays.asList(colors_values_strings).indexOf(tempColor);
        brushBkg.setSelection(position);

        brushBkg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _brushBkg = Integer.parseInt(colors_values_strings[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id, because one listener serves both.
        switch(v.getId()){
            case R.id.btnCancel:
                // Dismissing without saving discards every working field; stored preferences and
                // MainActivity stay unchanged.
                dismiss();
                break;
            case R.id.btnOk:
                // Keys and string formats match those read in onCreateView, so the next opening of
                // the dialog reloads exactly these values.
                mainactivity.saveBoolPrefs("speedOptimization", _speedOptimization);
                mainactivity.saveBoolPrefs("startAppWithLastImage", _startAppWithLastImage);
                mainactivity.saveBoolPrefs("zoomShow", _zoomShow);
                mainactivity.saveStringPrefs("brushObj", String.valueOf(_brushObj));
                mainactivity.saveStringPrefs("brushBkg", String.valueOf(_brushBkg));
                mainactivity.saveStringPrefs("zoom_size_scale", String.valueOf(_zoom_size_scale));
                // The mask name is derived from the current Scalar just before saving, because the
                // spinner listener updates only _colorMask.
                setStringFromScalar(_colorMask);
                mainactivity.saveStringPrefs("stringColorMask", _stringColorMask);
                // The activity's live fields are updated as well as the stored preferences, so the
                // new settings apply without reloading them.
                mainactivity.speedOptimization = _speedOptimization;
                mainactivity.startAppWithLastImage = _startAppWithLastImage;
                mainactivity.zoomShow = _zoomShow;
                mainactivity.brushObj = _brushObj;
                mainactivity.brushBkg = _brushBkg;
                mainactivity.zoom_size_scale = _zoom_size_scale;
                mainactivity. colorMask = _colorMask;
                // Called after every field is assigned, so it sees the complete new set of
                // settings.
                mainactivity.setPrefs();
                dismiss();
                break;
        }

    }
}
