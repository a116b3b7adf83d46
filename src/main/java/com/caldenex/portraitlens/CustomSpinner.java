package com.caldenex.portraitlens;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner whose listener hears every pick from the list, also of the item already shown.
 * The listener is called only from setSelection, which the drop-down calls for a pick, so the
 * spinner's own first selection on layout or adapter change is not delivered.
 */
public class CustomSpinner extends Spinner {

	private OnItemSelectedListener listener;

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		if (listener != null) listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	}

	@Override
	public void setSelection(int position, boolean animate) {
		super.setSelection(position, animate);
		if (listener != null) listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	}
}
