/*
 * Drives SettingsActivity, and WallpaperSettings, with native graphics so that backgrounds decode
 * to real pixels. The tests check both the stored prefs and the preview image. Helpers find views
 * by their exact text and read the preview bitmap's centre pixel. Another helper decodes a
 * background resource's corner pixel, and picture writes a one-colour PNG into the cache directory
 * to stand as a picked image. Permission grants, activity results and dialogs go through the
 * shadow activity and application.
 */
package com.soltatra.wallpaper.waterripples.virtualpond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import app.prefs.PrefsManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

	/**
	 * Both storage permissions are requested in one request. The assertions compare the arrays in
	 * this order.
	 */
	static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * SLIDER_KEYS[i] is the pref written by the seek bar SLIDERS[i]. The tests walk the two arrays
	 * together.
	 */
	static final String[] SLIDER_KEYS = { "WaterRipples.WATER_RAIN_SENS", "WaterRipples.WATER_DUMPING",
			"WaterRipples.WATER_RIPPLE_SIZE", "WaterRipples.WATER_QUALITY" };
	static final int[] SLIDERS = { R.id.seekBar_rain_sensitivity, R.id.seekBar_waves_dumping,
			R.id.seekBar_ripple_size, R.id.seekBar_water_quailty };

	SharedPreferences prefs;
	SettingsActivity activity;

	@Before
	public void freshPrefs() {
		// Resetting the singleton gives each test empty prefs.
		PrefsManager.instance = null;
		prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication()).preferences;
	}

	<T extends Activity> T open(Class<T> screen) {
		// setup runs create, start and resume, so views and the preview exist on return.
		return Robolectric.buildActivity(screen).setup().get();
	}

	static View withText(View view, String text) {
		// This is a depth-first search. Buttons and check boxes count because they are TextViews.
		// It returns the first exact match, or null when there is none.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	void click(String text) {
		// A missing text makes withText return null, so the click fails the test with a
		// NullPointerException.
		withText(activity.getWindow().getDecorView(), text).performClick();
	}

	Bitmap preview() {
		// The preview drawable is cast to BitmapDrawable.
		return ((BitmapDrawable) activity.backgroundImage.getDrawable()).getBitmap();
	}

	int previewColour() {
		Bitmap preview = preview();
		// The centre pixel is compared as an ARGB int, so the assertions need it to equal the
		// background's corner pixel from backgroundColour.
		return preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
	}

	int backgroundColour(int index) {
		return BitmapFactory.decodeResource(activity.getResources(), SettingsActivity.backgroundIds[index]).getPixel(0, 0);
	}

	File picture(int colour) throws IOException {
		// Every call writes to the same picked.png, overwriting the previous image.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void arrowsStepThroughTheBackgroundsAndWrap() {
		// A stored rotation of 90 lets the test show that stepping to another background resets
		// the rotation to 0.
		prefs.edit().putInt("WaterRipples.WATER_EFFECT_BCK_ROTATION", 90).commit();
		activity = open(SettingsActivity.class);
		assertEquals(backgroundColour(0), previewColour());
		Set<Integer> colours = new HashSet<>();
		for (int step = 1; step <= 15; step++) {
			click(">");
			// There are 15 backgrounds, indices 0 to 14, so step 15 wraps back to index 0.
			int index = step % 15;
			assertEquals(index, prefs.getInt("WaterRipples.WATER_EFFECT_BCK_INDEX", -2));
			assertEquals(0, prefs.getInt("WaterRipples.WATER_EFFECT_BCK_ROTATION", -1));
			assertEquals(backgroundColour(index), previewColour());
			colours.add(previewColour());
		}
		// Every background must give a different centre colour, or the preview checks above could
		// pass for the wrong image.
		assertEquals("all 15 tell apart", 15, colours.size());
		// Going left from index 0 wraps to 14.
		click("<");
		assertEquals(14, prefs.getInt("WaterRipples.WATER_EFFECT_BCK_INDEX", -2));
		assertEquals(backgroundColour(14), previewColour());
	}

	@Test
	public void leftArrowFromTheCustomImageLandsOnTheLast() throws IOException {
		// Index -1 with a stored path selects a custom image, here a magenta one.
		prefs.edit().putInt("WaterRipples.WATER_EFFECT_BCK_INDEX", -1)
				.putString("WaterRipples.WATER_CUSTOM_BCK_PATH", picture(Color.MAGENTA).getPath()).commit();
		activity = open(SettingsActivity.class);
		assertEquals(Color.MAGENTA, previewColour());
		// Going left from the custom image lands on the last built-in background, 14.
		click("<");
		assertEquals(14, prefs.getInt("WaterRipples.WATER_EFFECT_BCK_INDEX", -2));
	}

	@Test
	public void rotationIsStoredInQuarterTurnsAndTurnsThePreview() {
		activity = open(SettingsActivity.class);
		// Preview size at rotation 0.
		int width = preview().getWidth(), height = preview().getHeight();
		click("Rotate right");
		assertEquals(90, prefs.getInt("WaterRipples.WATER_EFFECT_BCK_ROTATION", 0));
		// A quarter turn swaps the preview's width and height.
		assertArrayEquals(new int[] { height, width }, new int[] { preview().getWidth(), preview().getHeight() });
		click("Rotate left");
		click("Rotate left");
		// Two left turns from 90 store -90, not 270. The preview is turned a quarter again, so its
		// width is the original height.
		assertEquals(-90, prefs.getInt("WaterRipples.WATER_EFFECT_BCK_ROTATION", 0));
		assertEquals(height, preview().getWidth());
	}

	@Test
	public void customImageAsksForStorageThenPicksAndShowsTheImage() throws IOException {
		activity = open(SettingsActivity.class);
		ShadowActivity shadow = shadowOf(activity);
		click("Custom background");
		// Without storage permission, the click asks for it with request code 410 instead of
		// opening the picker.
		assertEquals(410, shadow.getLastRequestedPermission().requestCode);
		assertArrayEquals(STORAGE, shadow.getLastRequestedPermission().requestedPermissions);
		// The shadow records the permission request as a start for result with code 410. Nothing
		// else is started after it.
		assertEquals("the request, not the picker", 410, shadow.getNextStartedActivityForResult().requestCode);
		assertNull(shadow.getNextStartedActivityForResult());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		click("Custom background");
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertEquals(5, picker.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("image/*", content.getType());

		File file = picture(Color.MAGENTA);
		// An OK result carrying the file's URI shows the image, stores index -1 and stores the
		// file path.
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(Color.MAGENTA, previewColour());
		assertEquals(-1, prefs.getInt("WaterRipples.WATER_EFFECT_BCK_INDEX", 0));
		assertEquals(file.getPath(), prefs.getString("WaterRipples.WATER_CUSTOM_BCK_PATH", null));
	}

	@Test
	public void pickedImageFromAPhotosContentUriAndAnUndecodablePick() throws IOException {
		activity = open(SettingsActivity.class);
		File file = picture(Color.CYAN);
		// The picked URI is a photos content URI whose last segment is the encoded file path, and
		// the stored path comes out as that plain file path.
		activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(
				Uri.parse("content://com.google.android.apps.photos.content/0/" + Uri.encode(file.getPath()))));
		assertEquals(Color.CYAN, previewColour());
		assertEquals(file.getPath(), prefs.getString("WaterRipples.WATER_CUSTOM_BCK_PATH", null));

		// Prefs are cleared so the test can show that a failed pick writes nothing.
		prefs.edit().clear().commit();
		File text = new File(file.getParent(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not a picture".getBytes());
		}
		// A file that does not decode shows dialog 3, leaves both prefs unwritten and keeps
		// background 0 in the preview.
		activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(3);
		assertTrue(dialog.isShowing());
		assertEquals("Unable to load custom bkc", shadowOf(dialog).getMessage().toString());
		assertFalse(prefs.contains("WaterRipples.WATER_EFFECT_BCK_INDEX"));
		assertFalse(prefs.contains("WaterRipples.WATER_CUSTOM_BCK_PATH"));
		assertEquals(backgroundColour(0), previewColour());
	}

	@Test
	public void storageAnswerOpensThePickerOrAsksAgain() {
		activity = open(SettingsActivity.class);
		int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
		// A single denial in the answer shows dialog 6 with the permission message. Its positive
		// button asks again with code 410.
		activity.onRequestPermissionsResult(410, STORAGE, new int[] { granted, denied });
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(6);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.permission_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(410, shadowOf(activity).getLastRequestedPermission().requestCode);

		// When every permission is granted, the picker opens with request code 5.
		activity.onRequestPermissionsResult(410, STORAGE, new int[] { granted, granted });
		assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void rainAndSlidersStoreWhenChangedAndShowWhenOpenedAgain() {
		activity = open(SettingsActivity.class);
		((CheckBox) activity.findViewById(R.id.chbk_rain)).performClick();
		// The rain check box stores its value as soon as it is clicked.
		assertTrue(prefs.getBoolean("WaterRipples.WATER_RAIN", false));
		int[] values = { 40, 55, 9, 100 };
		for (int i = 0; i < SLIDERS.length; i++) {
			SeekBar bar = activity.findViewById(SLIDERS[i]);
			bar.setProgress(values[i]);
			// setProgress alone writes nothing. The value is stored by the listener's
			// onStopTrackingTouch, which is called by hand next.
			assertFalse("not before the drag ends", prefs.contains(SLIDER_KEYS[i]));
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
			assertEquals(values[i], prefs.getInt(SLIDER_KEYS[i], -1));
		}

		// A fresh activity reads the stored values back into its controls.
		activity = open(SettingsActivity.class);
		assertTrue(((CheckBox) activity.findViewById(R.id.chbk_rain)).isChecked());
		for (int i = 0; i < SLIDERS.length; i++)
			assertEquals(values[i], ((SeekBar) activity.findViewById(SLIDERS[i])).getProgress());
	}

	@Test
	public void resetWritesAndShowsTheDefaults() {
		// Every value here differs from its default, so the reset has something to change.
		prefs.edit().putBoolean("WaterRipples.WATER_RAIN", true).putInt("WaterRipples.WATER_RAIN_SENS", 1)
				.putInt("WaterRipples.WATER_DUMPING", 1).putInt("WaterRipples.WATER_RIPPLE_SIZE", 1)
				.putInt("WaterRipples.WATER_QUALITY", 1).putInt("WaterRipples.FPS_LIMIT", 30).commit();
		activity = open(SettingsActivity.class);
		click("Reset");
		assertFalse(prefs.getBoolean("WaterRipples.WATER_RAIN", true));
		assertFalse(((CheckBox) activity.findViewById(R.id.chbk_rain)).isChecked());
		// The defaults follow SLIDER_KEYS order: rain sensitivity 75, damping 10, ripple size 6,
		// quality 64.
		int[] defaults = { 75, 10, 6, 64 };
		for (int i = 0; i < SLIDERS.length; i++) {
			assertEquals(defaults[i], prefs.getInt(SLIDER_KEYS[i], -1));
			assertEquals(defaults[i], ((SeekBar) activity.findViewById(SLIDERS[i])).getProgress());
		}
		// The FPS limit resets to 0 in both the pref and its seek bar.
		assertEquals(0, prefs.getInt("WaterRipples.FPS_LIMIT", -1));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekBar_fps)).getProgress());
	}

	@Test
	public void helpButtonsExplainAndSaveCloses() {
		activity = open(SettingsActivity.class);
		// Each pair is a row's label and the message its help dialog shows. Clicking the label
		// opens an alert titled with that label.
		int[][] helps = { { R.string.settings_rain_sensitivity, R.string.rain_desc },
				{ R.string.settings_dumping_waves, R.string.dumping_waves_desc },
				{ R.string.settings_ripple_size, R.string.ripple_size },
				{ R.string.water_quality, R.string.water_quality_desc } };
		for (int[] help : helps) {
			click(activity.getString(help[0]));
			ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(activity.getString(help[0]), dialog.getTitle().toString());
			assertEquals(activity.getString(help[1]), dialog.getMessage().toString());
		}
		// Save finishes the activity.
		click("Save");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wallpaperPickerOpensTheSameWorkingScreen() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Reads the XML named by the wallpaper service's WallpaperService.SERVICE_META_DATA entry
		// in the manifest.
		XmlResourceParser xml = pm.getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(),
				GLWallpaperService.class), PackageManager.GET_META_DATA).loadXmlMetaData(pm, WallpaperService.SERVICE_META_DATA);
		// Skips ahead to the root element's start tag.
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		// The settingsActivity attribute, in the android namespace, must name WallpaperSettings,
		// which opens from the system picker.
		assertEquals(WallpaperSettings.class.getName(),
				xml.getAttributeValue("http://schemas.android.com/apk/res/android", "settingsActivity"));

		activity = open(WallpaperSettings.class);
		// WallpaperSettings behaves like SettingsActivity: one right arrow stores index 1 and
		// shows it.
		click(">");
		assertEquals(1, prefs.getInt("WaterRipples.WATER_EFFECT_BCK_INDEX", -2));
		assertEquals(backgroundColour(1), previewColour());
	}
}
