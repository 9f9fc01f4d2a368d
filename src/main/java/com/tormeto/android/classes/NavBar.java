/*
 * Navigation-bar settings held as static fields, so every caller shares one set of values.
 */
package com.tormeto.android.classes;

public class NavBar {

	public static String title;
	public static boolean showLogo;
	public static boolean showSettings;
	public static boolean showReload;
	public static boolean menuBtn;
	public static String settingsId;
}
