package com.taltavik.riextensions.data;

/**
 * Static consent URL and HTML; nothing in this class assigns them.
 */
public final class ConsentStrings {
	public static String consentUrl, consentHtml;
}
