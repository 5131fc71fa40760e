/*
 * Launches MainMenuActivity the way the launcher does, checks its four buttons and where each one
 * leads. The shadow package manager decides which apps answer an intent. Started intents are read
 * back one at a time from the shadow activity. The rate prompt is covered as well: it is shown on
 * resume after Run, it is spaced by lastRateDialogTime, and it stops once the rated flag is
 * stored.
 */
package com.soltatra.wallpaper.waterripples.virtualpond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.prefs.PrefsManager;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	/**
	 * Package of the store app. Links go straight to it only when it answers them.
	 */
	static final String STORE = "com.android.vending";
	/**
	 * Store search link that the Other games button is expected to open.
	 */
	static final String OTHER_GAMES = "market://search?q=pub:Sample Dev Studio";

	ActivityController<MainMenuActivity> controller;
	MainMenuActivity activity;

	@Before
	public void start() {
		// Resetting the singleton stops prefs such as the rated flag from carrying over between
		// tests.
		PrefsManager.instance = null;
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start and resume, so the menu is on screen when the test begins.
		controller = Robolectric.buildActivity(MainMenuActivity.class, launcher).setup();
		activity = controller.get();
	}

	ViewGroup menu() {
		// The first child of the content root is the menu layout, and every child of it is cast to
		// Button.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	void click(String word) {
		// Clicks every button whose label equals word exactly. A label that matches nothing does
		// nothing.
		for (int i = 0; i < menu().getChildCount(); i++) {
			Button button = (Button) menu().getChildAt(i);
			if (button.getText().toString().equals(word))
				button.performClick();
		}
	}

	/** Makes an app of that package answer the intent. */
	void resolves(Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// The activity name and both package fields are filled in so the shadow package manager
		// can resolve the intent and the started component's package can be checked.
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.packageName = packageName;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** From then on, starting an intent that no app answers throws. */
	void nothingElseResolves() {
		// With this on, the activity's fallback paths are exercised, because a start that no app
		// answers fails instead of being recorded.
		shadowOf(activity.getApplication()).checkActivities(true);
	}

	Intent started() {
		// Each call removes the intent it returns and gives null when none is left, so repeated
		// calls consume the starts in order.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The start: MainMenuActivity launched as the launcher does, its menu shown. */
	@Test
	public void launcherShowsMenu() {
		List<String> words = new ArrayList<>();
		for (int i = 0; i < menu().getChildCount(); i++)
			words.add(((Button) menu().getChildAt(i)).getText().toString());
		System.out.println("Main menu shown: " + String.join(" | ", words));
		assertEquals(Arrays.asList("Run", "Set wallpaper", "Settings", "Other games"), words);
	}

	@Test
	public void runAndSettingsOpenTheirScreens() {
		click("Run");
		// Each click is followed by its own started() call, which takes that click's intent off
		// the queue.
		assertEquals(RippleActivity.class.getName(), started().getComponent().getClassName());
		click("Settings");
		assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void setWallpaperOpensThePreviewOfThisWallpaper() {
		// Only the live wallpaper preview action resolves, so the first choice, a preview naming
		// GLWallpaperService, is the one started.
		resolves(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER), "com.android.wallpaper");
		nothingElseResolves();
		click("Set wallpaper");
		Intent intent = started();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName(activity, GLWallpaperService.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	@Test
	public void setWallpaperFallsBackToTheChooserThenToAToast() {
		// Only the chooser resolves, so the preview start fails and the chooser is opened along
		// with a toast asking the user to pick this wallpaper.
		resolves(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), "com.android.wallpaper");
		nothingElseResolves();
		click("Set wallpaper");
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started().getAction());
		assertEquals(activity.getString(R.string.live_wallpaper_select), ShadowToast.getTextOfLatestToast());

		// With the chooser gone as well, nothing is started and a second toast points the user to
		// the manual route.
		shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
				new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), "com.android.wallpaper");
		click("Set wallpaper");
		assertNull(started());
		assertEquals(activity.getString(R.string.set_wallpaper_manuall), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherGamesGoesToTheStoreApp() {
		// The store answers the search link, so the intent is addressed to the store package.
		resolves(new Intent(Intent.ACTION_VIEW, Uri.parse(OTHER_GAMES)), STORE);
		click("Other games");
		Intent intent = started();
		assertEquals(STORE, intent.getComponent().getPackageName());
		assertEquals(OTHER_GAMES, intent.getDataString());
	}

	@Test
	public void otherGamesWithoutTheStoreOpensTheWebPageOrNothing() {
		// Another app answers the market link: only the store app is taken.
		resolves(new Intent(Intent.ACTION_VIEW, Uri.parse(OTHER_GAMES)), "com.example.browser");
		click("Other games");
		Intent intent = started();
		// No component is set because the store app does not answer. The fallback is a web page
		// for the same developer.
		assertNull(intent.getComponent());
		assertEquals("https://play.google.com/store/apps/developer?id=Sample Dev Studio", intent.getDataString());

		// When the web page cannot be opened either, nothing is started and the click does not
		// crash.
		nothingElseResolves();
		click("Other games");
		assertNull(started());
	}

	@Test
	public void returnFromRunPromptsAndRateNowStoresAndOpensTheStorePage() {
		click("Run");
		started();
		// Pausing and resuming stands in for coming back from the Run screen, which is when the
		// prompt appears.
		controller.pause().resume();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's view is a TextView, and its text mentions rating.
		assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().contains("rate"));

		String page = "market://details?id=" + activity.getPackageName();
		resolves(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), STORE);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the button click posted before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		// Rate now stores the rated flag.
		assertTrue(activity.settings.preferences.getBoolean("WaterRipples.RATE_WATER_EFFECT", false));
		Intent intent = started();
		assertEquals(STORE, intent.getComponent().getPackageName());
		assertEquals(page, intent.getDataString());
	}

	@Test
	public void rateNowWithoutTheStoreOpensTheWebPage() {
		click("Run");
		started();
		controller.pause().resume();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// When the store does not answer, the details page opens over http on the web instead.
		assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(),
				started().getDataString());
	}

	@Test
	public void promptOnlyAfterRunAtMostEveryFourMinutesAndNeverOnceRated() {
		click("Settings");
		controller.pause().resume();
		// Coming back from Settings never prompts.
		assertNull("no prompt after Settings", ShadowDialog.getLatestDialog());

		click("Run");
		controller.pause().resume();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button dismisses the prompt without storing the rated flag.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("later dismisses", dialog.isShowing());
		assertFalse(activity.settings.preferences.getBoolean("WaterRipples.RATE_WATER_EFFECT", false));

		click("Run");
		controller.pause().resume();
		// The earlier dialog is checked again, so it not showing means no new prompt within the
		// gap.
		assertFalse("none within 4 minutes", dialog.isShowing());

		// Moving lastRateDialogTime back by 240001 ms, just over four minutes (240000 ms), puts
		// the next return past the gap.
		activity.lastRateDialogTime -= 240001;
		click("Run");
		controller.pause().resume();
		assertTrue("again after 4 minutes", dialog.isShowing());
		dialog.dismiss();

		// Once the flag is stored, no prompt appears even past the gap.
		activity.settings.preferences.edit().putBoolean("WaterRipples.RATE_WATER_EFFECT", true).commit();
		activity.lastRateDialogTime -= 240001;
		click("Run");
		controller.pause().resume();
		assertFalse("none once rated", dialog.isShowing());
	}
}
