/*
 * Carries a dialog's title, body, button labels and click callback to the UI thread. There, run
 * builds a DialogActivity and shows it, with a default index of -1 and no per-button runnables.
 */
package com.taltavik.riextensions.ui.dialogbox;

import com.taltavik.riextensions.ui.dialogbox.views.DialogActivity;

final class DialogRunnable implements Runnable
{
	final int defaultIndex = -1;
	final String title;
	final String body;
	final String[] labels;
	final Runnable[] runnables = null;
	final DialogCallback callback;

	DialogRunnable(String title, String body, String[] labels, DialogCallback callback)
	{
		this.title = title;
		this.body = body;
		this.labels = labels;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		new DialogActivity(defaultIndex, title, body, labels, runnables, callback).show();
	}
}
