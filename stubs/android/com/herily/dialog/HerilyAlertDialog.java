/*
 * Stand-in for HerilyAlertDialog (com.herily.dialog), a styled alert dialog library that no
 * package registry serves. Callers only use its Builder, which here is Android's own
 * AlertDialog.Builder.
 */
package com.herily.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class HerilyAlertDialog {

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
