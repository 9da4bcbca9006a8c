/*
 * Receives the chosen button index, or the cancel index, when a dialog closes.
 */
package com.taltavik.riextensions.ui.dialogbox;

/**
 * Receives the index of the pressed dialog button.
 */
public interface DialogCallback {
	public void onButtonClick(int which);
}
