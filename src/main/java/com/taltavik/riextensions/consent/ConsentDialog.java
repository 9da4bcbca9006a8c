/*
 * Shares the consent HTML and the consent dialog currently shown, as static fields.
 */
package com.taltavik.riextensions.consent;

import android.app.Dialog;

public final class ConsentDialog {
	public static String consentHtml;
	public static Dialog consentDialog;
}
