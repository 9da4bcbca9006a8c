/*
 * Lets a caller put an already prepared dialog on screen with a single call.
 */
package com.taltavik.riextensions.ui.dialogbox;

/**
 * A dialog that can be put on screen; show must run on the UI thread.
 */
public interface DialogBox {
	public void show();
}
