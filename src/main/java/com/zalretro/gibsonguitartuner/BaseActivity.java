/*
 * Base for the app's activities. Pressing back opens a quit confirmation built by onCreateDialog,
 * and its OK button finishes the activity. Subclasses also get helpers to toggle a progress view
 * and to show an error alert, and a subclass that overrides onKeyDown can fall back to this one
 * for the quit prompt.
 */
package com.zalretro.gibsonguitartuner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

abstract class BaseActivity extends Activity {
	protected static final int QUIT_DIALOG = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case QUIT_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.quit_dialog_title).setIcon(0)
					.setPositiveButton(R.string.quit_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setNegativeButton(R.string.cancel_label, null).create();
			break;
		}

		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Any key other than back returns false, so the system handles it as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(QUIT_DIALOG);
			handled = true;
		}

		return handled;
	}

	protected void showLoadingIndicator(boolean show) {
		// Needs a view with id progress_indicator in the current layout; INVISIBLE keeps the
		// view's space in the layout.
		View progressIndicator = findViewById(R.id.progress_indicator);

		if (show) {
			progressIndicator.setVisibility(View.VISIBLE);
		}
		else {
			progressIndicator.setVisibility(View.INVISIBLE);
		}
	}

	protected void showOopsDialog(int message) {
		new AlertDialog.Builder(this).setTitle(R.string.oops).setMessage(message)
				.setNegativeButton(R.string.ok, null).show();
	}
}
