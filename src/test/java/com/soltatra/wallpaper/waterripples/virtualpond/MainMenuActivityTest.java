package com.soltatra.wallpaper.waterripples.virtualpond;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.prefs.PrefsManager;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	@Before
	public void freshPrefs() {
		PrefsManager.instance = null;
	}

	/** The start: MainMenuActivity launched as the launcher does, its menu shown. */
	@Test
	public void launcherShowsMenu() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class, launcher).setup().get();
		ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		List<String> words = new ArrayList<>();
		for (int i = 0; i < menu.getChildCount(); i++)
			words.add(((Button) menu.getChildAt(i)).getText().toString());
		System.out.println("Main menu shown: " + String.join(" | ", words));
		assertEquals(Arrays.asList("Run", "Set wallpaper", "Settings", "Other games"), words);
	}
}
