package com.gardenia.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An alert with one button per text: one text is the positive button; with two, the first is the
 * negative one and the second the positive one.
 */
public class CustomDialog {

	AlertDialog.Builder builder;

	public CustomDialog(Context context, String title, String message, final String[] buttons,
			final DialogButtonListener listener) {
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.setOnButtonClicked(which == DialogInterface.BUTTON_POSITIVE
						? buttons[buttons.length - 1] : buttons[0]);
			}
		};
		builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(buttons[buttons.length - 1], click);
		if (buttons.length > 1)
			builder.setNegativeButton(buttons[0], click);
	}

	public void show() {
		builder.show();
	}
}
