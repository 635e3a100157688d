/*
 * A dialog without a title that shows an indeterminate ProgressBar above a centred message, laid
 * out in code with 16 dp padding. The constructor is private, so instances come from createDialog.
 * setMessage works before or after show, because the text view exists from construction.
 */
package com.torrotix.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinning progress bar and a message under it. Its view is built in code.
 */
public class CustomProgressDialog extends Dialog {
	private TextView messageText;

	private CustomProgressDialog(Context context) {
		super(context);
		// requestWindowFeature must be called before setContentView, or the window rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		messageText = new TextView(context);
		messageText.setGravity(Gravity.CENTER);
		layout.addView(messageText);
		setContentView(layout);
	}

	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}

	public void setMessage(String message) {
		messageText.setText(message);
	}
}
