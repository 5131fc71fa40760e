/*
 * Settings screen that reuses SettingsActivity unchanged, only passing onCreate through to it.
 */
package com.soltatra.wallpaper.waterripples.virtualpond;

import android.os.Bundle;

public class WallpaperSettings extends SettingsActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
