/*
 * Exercises RippleActivity's water simulation: touch mapping, rain, the damped wave step, the mesh
 * size and a missing custom background. start builds the activity through setup. surface plays the
 * GL thread by calling onSurfaceCreated and then onSurfaceChanged. The tests then touch, draw
 * frames by hand and read currentHeights, normalBuffer and mesh directly. maxHeight is also used
 * by GLWallpaperServiceTest.
 */
package com.soltatra.wallpaper.waterripples.virtualpond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashSet;

import app.prefs.PrefsManager;

@RunWith(RobolectricTestRunner.class)
public class RippleActivityTest {

	/**
	 * Height a single drop gives the cell under its centre.
	 */
	static final float DROP = 0.10001f;

	SharedPreferences prefs;
	ActivityController<RippleActivity> controller;

	@Before
	public void freshPrefs() {
		// Resetting the singleton gives each test fresh prefs.
		PrefsManager.instance = null;
		prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication()).preferences;
	}

	RippleActivity start() {
		controller = Robolectric.buildActivity(RippleActivity.class).setup();
		return controller.get();
	}

	/** Plays the GL thread: the surface is created, then sized. */
	RippleActivity.WaterRenderer surface(RippleActivity activity, int width, int height) {
		// The order matters: the surface is created first, and only then sized.
		activity.renderer.onSurfaceCreated(null, null);
		activity.renderer.onSurfaceChanged(null, width, height);
		return activity.renderer;
	}

	static float maxHeight(float[][] heights) {
		// Starting at 0 and taking absolute values means a calm grid gives 0 and any wave, up or
		// down, gives a positive value.
		float max = 0;
		for (float[] column : heights)
			for (float h : column)
				max = Math.max(max, Math.abs(h));
		return max;
	}

	@Test
	public void touchRaisesTheWaterUnderTheFingerAndTheFramesSpreadIt() {
		RippleActivity activity = start();
		int w = activity.screenWidth, h = activity.screenHeight;
		RippleActivity.WaterRenderer renderer = surface(activity, w, h);
		// The shader program exposes exactly these attribute and uniform locations.
		assertEquals(new HashSet<>(Arrays.asList("a_position", "a_normal", "u_ratio", "u_image")),
				renderer.shaderProgram.locations.keySet());

		float x = w * 0.75f, y = h * 0.3f;
		activity.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));

		// The square grid spans the longer side, centred on the screen.
		float side = Math.max(w, h);
		// For example, on 1080x1920 with a 96 grid, x = 810 gives (810+420)/1920*96 = 61.5, so
		// column 61.
		int col = (int) ((x - (w - side) / 2) / side * activity.gridSize);
		int row = (int) ((y - (h - side) / 2) / side * activity.gridSize);
		assertEquals(DROP, renderer.currentHeights[col][row], 1e-6);

		// A cell rippleRadius + 3 rows away lies outside the drop, so it stays at 0 until frames
		// carry the wave there.
		int far = row + (int) activity.rippleRadius + 3;
		assertEquals(0, renderer.currentHeights[col][far], 0);
		for (int i = 0; i < 10; i++)
			renderer.onDrawFrame(null);
		assertNotEquals(0, renderer.currentHeights[col][far], 0);
		FloatBuffer normals = renderer.normalBuffer;
		// The +1 selects the second normal component of the far cell. Cells are stored row by row,
		// three floats each.
		assertNotEquals(0, normals.get((far * activity.gridSize + col) * 3 + 1), 0);
	}

	@Test
	public void rainDropsWithNoTouch() throws InterruptedException {
		prefs.edit().putBoolean("WaterRipples.WATER_RAIN", true).putInt("WaterRipples.WATER_RAIN_SENS", 100).commit();
		RippleActivity activity = start();
		// Sensitivity 100 gives a rain interval of 100 ms.
		assertEquals(100, activity.rainIntervalMs);
		RippleActivity.WaterRenderer renderer = surface(activity, activity.screenWidth, activity.screenHeight);
		// This polls for up to 5 s for the rain thread to raise any cell.
		for (int i = 0; i < 50 && maxHeight(renderer.currentHeights) == 0; i++)
			Thread.sleep(100);
		controller.pause();
		assertTrue(maxHeight(renderer.currentHeights) > 0);

		// Back on the screen, the rain falls again.
		renderer.currentHeights = new float[activity.gridSize][activity.gridSize];
		// The grid was just emptied, so any height found after resume comes from new drops.
		controller.resume();
		for (int i = 0; i < 50 && maxHeight(renderer.currentHeights) == 0; i++)
			Thread.sleep(100);
		controller.pause();
		assertTrue(maxHeight(renderer.currentHeights) > 0);
	}

	@Test
	public void screenPointsMapOntoTheGridAndTheBandStaysInIt() {
		RippleActivity.WaterRenderer renderer = surface(start(), 1080, 1920);
		// On 1080x1920 the 96 grid's visible columns are 420/1920*96 = 21 through 75, and all rows
		// are visible.
		assertArrayEquals(new int[] { 21, 75, 0, 95 },
				new int[] { renderer.minX, renderer.maxX, renderer.minY, renderer.maxY });
		// Screen point (0,0) with radius 1 lands on the first column of the band.
		renderer.addRipple(0, 0, 1);
		assertEquals(DROP, renderer.currentHeights[21][0], 1e-6);

		renderer = surface(start(), 1920, 1080);
		assertArrayEquals(new int[] { 0, 95, 21, 75 },
				new int[] { renderer.minX, renderer.maxX, renderer.minY, renderer.maxY });
		renderer.addRipple(0, 0, 1);
		assertEquals(DROP, renderer.currentHeights[0][21], 1e-6);

		renderer = surface(start(), 1000, 1000);
		assertArrayEquals(new int[] { 0, 95, 0, 95 },
				new int[] { renderer.minX, renderer.maxX, renderer.minY, renderer.maxY });
		renderer.onDrawFrame(null);
	}

	@Test
	public void oneFrameStepIsTheDampedWaveEquation() {
		prefs.edit().putInt("WaterRipples.WATER_DUMPING", 100).commit();
		RippleActivity.WaterRenderer renderer = surface(start(), 1080, 1920);
		// A unit impulse at one cell, with everything else flat.
		renderer.currentHeights[50][50] = 1;
		renderer.onDrawFrame(null);
		// d = 0.965 - 50/1500, about 0.93167 for damping 100.
		float d = 0.965f - 50 / 1500f;
		// After one step the centre swings to d*(1 - 1.4d), about 0.93167 * -0.30433, or -0.2835.
		assertEquals(d * (1 - 1.4f * d), renderer.currentHeights[50][50], 1e-5);
		// Each neighbour gets 0.35*d^2, about 0.3038. The right-hand and lower neighbours get the
		// same amount.
		assertEquals(0.35f * d * d, renderer.currentHeights[51][50], 1e-5);
		assertEquals(0.35f * d * d, renderer.currentHeights[50][49], 1e-5);
	}

	@Test
	public void meshFollowsTheQualitySetting() {
		// Quality 0 gives a 32-cell grid.
		prefs.edit().putInt("WaterRipples.WATER_QUALITY", 0).commit();
		RippleActivity.WaterRenderer renderer = surface(start(), 320, 470);
		assertEquals(32, renderer.currentHeights.length);
		assertEquals(31 * 31 * 6, renderer.mesh.indexCount);
		FloatBuffer positions = renderer.mesh.findAttribute("a_position").getFloatBuffer();
		assertEquals(32 * 32 * 3, positions.capacity());
		// The last vertex sits at x = 1 and y = 1.
		assertEquals(1, positions.get(32 * 32 * 3 - 3), 1e-6);
		assertEquals(1, positions.get(32 * 32 * 3 - 2), 1e-6);
		short[] firstCell = new short[6];
		renderer.mesh.indices.get(firstCell);
		// The first cell has triangles 0,1,33 and 33,32,0. With 32 vertices per row, 32 is the
		// vertex next to 0 in the following row and 33 is the one after it.
		assertArrayEquals(new short[] { 0, 1, 33, 33, 32, 0 }, firstCell);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void customBackgroundWithAMissingFileStillGivesWater() {
		// Index -1 selects the custom background, here pointing at a file that does not exist.
		prefs.edit().putInt("WaterRipples.WATER_EFFECT_BCK_INDEX", -1)
				.putString("WaterRipples.WATER_CUSTOM_BCK_PATH", "/missing/picture.png").commit();
		RippleActivity activity = start();
		assertEquals(-1, activity.backgroundResId);
		RippleActivity.WaterRenderer renderer = surface(activity, activity.screenWidth, activity.screenHeight);
		// The renderer still becomes ready although the file is missing.
		assertTrue(renderer.ready);
		// A ripple at the screen centre still raises the water.
		renderer.addRipple(activity.screenWidth / 2f, activity.screenHeight / 2f, activity.rippleRadius);
		assertTrue(maxHeight(renderer.currentHeights) > 0);
	}
}
