package com.evtetix.android.app.operadora.theme;

import android.app.Activity;

/**
 * Gives a screen the application's theme from the manifest.
 */
public class ThemeApplier {

	public static void apply(Activity activity) {
		activity.setTheme(activity.getApplicationInfo().theme);
	}
}
