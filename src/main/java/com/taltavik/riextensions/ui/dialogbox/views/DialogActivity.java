/*
 * Builds and shows an AlertDialog whose buttons are plain Buttons placed in a vertical
 * LinearLayout, used as its custom view instead of the builder's fixed buttons, so any number of
 * labels fits. Button presses and back-key cancels both go through report, which runs the matching
 * runnable first and then the callback.
 */
package com.taltavik.riextensions.ui.dialogbox.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.ui.dialogbox.DialogBox;
import com.taltavik.riextensions.ui.dialogbox.DialogCallback;

/**
 * A dialog over ExtensionManager.activity with a title, a body and one button per label. A pressed
 * button closes it, runs runnables[i] when given and reports i to the callback. The back key closes
 * it and reports cancelIndex only when cancelIndex is 0 or more; with -1 a button must be pressed.
 */
public final class DialogActivity implements DialogBox {
	/**
	 * Index reported when the dialog is cancelled; a negative value also makes the dialog not
	 * cancelable.
	 */
	final int cancelIndex;
	final String title;
	final String body;
	final String[] labels;
	/**
	 * May be null or shorter than labels. The entry for a pressed index runs on the UI thread
	 * before the callback.
	 */
	final Runnable[] runnables;
	final DialogCallback callback;

	public DialogActivity(int cancelIndex, String title, String body, String[] labels, Runnable[] runnables, DialogCallback callback) {
		this.cancelIndex = cancelIndex;
		this.title = title;
		this.body = body;
		this.labels = labels;
		this.runnables = runnables;
		this.callback = callback;
	}

	@Override
	public void show() {
		LinearLayout buttons = new LinearLayout(ExtensionManager.activity);
		buttons.setOrientation(LinearLayout.VERTICAL);

		// Created before the buttons so that their listeners can dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(ExtensionManager.activity)
				.setTitle(title)
				.setMessage(body)
				.setView(buttons)
				.setCancelable(cancelIndex >= 0)
				.create();

		for (int i = 0; i < labels.length; i++) {
			// Copied into a final local because the listener captures it, while i keeps changing.
			final int which = i;
			Button button = new Button(ExtensionManager.activity);
			button.setText(labels[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss does not fire the cancel listener, so a press reports exactly once.
					dialog.dismiss();
					report(which);
				}
			});
			buttons.addView(button);
		}

		// Fires on the back key only while the dialog is cancelable, that is when cancelIndex is 0
		// or more.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				report(cancelIndex);
			}
		});
		dialog.show();
	}

	private void report(int which) {
		// which is checked against runnables.length, so a cancelIndex past the end of the array,
		// or a null entry, skips the runnable but still reaches the callback.
		if (runnables != null && which < runnables.length && runnables[which] != null)
			runnables[which].run();
		if (callback != null)
			callback.onButtonClick(which);
	}
}
