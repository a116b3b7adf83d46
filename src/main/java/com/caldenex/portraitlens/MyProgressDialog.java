package com.caldenex.portraitlens;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Indeterminate progress dialog that the user cannot cancel, shown while a background task runs.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog show(Context context) {
		return show(context, "", "");
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
