/*
 * Drives the live wallpaper's WaterEngine and WaterRenderer on the test thread the way the system
 * would. Setup resets the prefs singleton and stores rain on at sensitivity 100. It then creates
 * the service and engine, and calls the renderer's surface callbacks by hand in place of the GL
 * thread. The tests touch, change visibility, edit prefs and destroy, then read renderer and
 * service fields directly. A touch maps onto a square grid of quality cells per side that spans
 * the longer screen side and is centred, so on a tall screen only a band of columns is reachable.
 */
package com.soltatra.wallpaper.waterripples.virtualpond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.prefs.PrefsManager;

@RunWith(RobolectricTestRunner.class)
public class GLWallpaperServiceTest {

	SharedPreferences prefs;
	GLWallpaperService service;
	GLWallpaperService.WaterEngine engine;
	GLWallpaperService.WaterRenderer renderer;

	@Before
	public void startAsTheSystemDoes() {
		// Nulling the singleton makes getInstance build it anew against this test's application
		// instead of reusing one from an earlier test.
		PrefsManager.instance = null;
		prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication()).preferences;
		// commit() writes synchronously, so the prefs are in place before the service and engine
		// below are created.
		prefs.edit().putBoolean("WaterRipples.WATER_RAIN", true).putInt("WaterRipples.WATER_RAIN_SENS", 100).commit();
		service = Robolectric.setupService(GLWallpaperService.class);
		engine = (GLWallpaperService.WaterEngine) service.onCreateEngine();
		// onCreate is called by hand here, and wallpaperRenderer is only read after it.
		engine.onCreate(engine.getSurfaceHolder());
		renderer = engine.wallpaperRenderer;
		// The GL thread's part.
		renderer.onSurfaceCreated(null, null);
		// Sizing the surface to the service's own screen size keeps the test's touch-to-cell
		// arithmetic equal to the renderer's.
		renderer.onSurfaceChanged(null, service.screenWidth, service.screenHeight);
	}

	@Test
	public void touchAddsADropAndRainFallsUntilDestroyed() throws InterruptedException {
		// If FLAG_NOT_TOUCHABLE were set, the engine would get no touches.
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		assertEquals("touchable", 0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		int w = service.screenWidth, h = service.screenHeight;
		float x = w * 0.25f, y = h * 0.6f;
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		float side = Math.max(w, h);
		// For example, on a 1080x1920 screen with quality 96: side is 1920, the offset is
		// (1080-1920)/2 = -420, and x = 270 gives (270+420)/1920*96 = 34.5, so column 34; y = 1152
		// gives row 57.
		int col = (int) ((x - (w - side) / 2) / side * service.quality);
		int row = (int) ((y - (h - side) / 2) / side * service.quality);
		assertEquals(0.10001f, renderer.heights[col][row], 1e-6);
		for (int i = 0; i < 5; i++)
			renderer.onDrawFrame(null);
		// normalBuffer holds three floats per cell, laid out row by row (row*quality+col), so this
		// reads the touched cell's first normal component after five frames of spreading.
		assertTrue(renderer.normalBuffer.get((row * service.quality + col) * 3) != 0);

		// Rain starts when the wallpaper shows, at the stored sensitivity.
		renderer.heights = new float[service.quality][service.quality];
		// Becoming visible starts the rain. Sensitivity 100 shows up as a frameDelay of 100.
		engine.onVisibilityChanged(true);
		assertEquals(100, service.frameDelay);
		// This polls for up to 50 x 100 ms = 5 s for the rain thread to raise any cell of the
		// emptied grid.
		for (int i = 0; i < 50 && RippleActivityTest.maxHeight(renderer.heights) == 0; i++)
			Thread.sleep(100);
		assertTrue(RippleActivityTest.maxHeight(renderer.heights) > 0);

		// Destroying the engine must end both the rain ticker thread and the GLSurfaceView's
		// private GL thread. The GL thread is read by reflection.
		engine.onDestroy();
		assertFalse(engine.ticker.isAlive());
		Thread glThread = ReflectionHelpers.getField(engine.wallpaperGLSurfaceView, "mGLThread");
		assertFalse(glThread.isAlive());
	}

	/** Waits until the GL thread has run every event queued before this one. */
	void glThreadDone() throws InterruptedException {
		// queueEvent runs events in order, so the latch reaches zero only after everything queued
		// earlier. The assert fails the test if that takes more than 5 s.
		CountDownLatch done = new CountDownLatch(1);
		engine.wallpaperGLSurfaceView.queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void changedQualityOrBackgroundRebuildsOnTheNextVisibility() throws InterruptedException {
		// The default quality gives a 96x96 height grid.
		assertEquals(96, renderer.heights.length);
		// Quality 0 should give a 32-cell grid, and damping 100 should give a service damping of
		// 0.965 - 50/1500.
		prefs.edit().putInt("WaterRipples.WATER_QUALITY", 0).putInt("WaterRipples.WATER_DUMPING", 100).commit();
		// The GL thread is busy: the rebuild, with its GL calls, waits for it.
		CountDownLatch busy = new CountDownLatch(1);
		// This occupies the GL thread for up to 5 s, so anything the visibility change queues
		// cannot run until busy is released.
		engine.wallpaperGLSurfaceView.queueEvent(() -> {
			try {
				busy.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		engine.onVisibilityChanged(true);
		// The rebuild has not run yet, so ready must still be false. This shows it was not done
		// synchronously on the test thread.
		assertFalse("no GL work on the caller's thread", renderer.ready);
		busy.countDown();
		glThreadDone();
		assertEquals(32, renderer.heights.length);
		// An n x n vertex grid has (n-1)^2 cells, each cell has two triangles, and each triangle
		// has 3 indices: 31*31*6 = 5766.
		assertEquals(31 * 31 * 6, renderer.mesh.indexCount);
		// Three floats per vertex: 32*32*3 = 3072.
		assertEquals(32 * 32 * 3, renderer.normalBuffer.capacity());
		// With damping 100, 0.965 - 0.0333 gives about 0.9317.
		assertEquals(0.965f - 50 / 1500f, service.damping, 1e-6);

		// The old mesh is kept so the test can show that changing only the background still builds
		// a new one.
		Object mesh = renderer.mesh;
		prefs.edit().putInt("WaterRipples.WATER_EFFECT_BCK_INDEX", 3).commit();
		engine.onVisibilityChanged(true);
		glThreadDone();
		assertTrue(renderer.mesh != mesh && renderer.ready);
		// The background resource is taken from SettingsActivity.backgroundIds at the stored
		// index.
		assertEquals(SettingsActivity.backgroundIds[3], service.backgroundRes);
		engine.onDestroy();
	}

	@Test
	public void bandAndMappingOnPortraitAndLandscape() {
		// On a 1080x1920 portrait screen, the 1920-pixel square starts 420 px left of the screen.
		// The visible columns are 420/1920*96 = 21 through (420+1080)/1920*96 = 75.
		renderer.onSurfaceChanged(null, 1080, 1920);
		assertEquals(21, renderer.startX);
		assertEquals(75, renderer.endX);
		// Screen point (0,0) is the top-left of the band, so the drop lands at column 21, row 0.
		renderer.addDrop(0, 0, 1);
		assertEquals(0.10001f, renderer.heights[21][0], 1e-6);

		// In landscape the band runs over rows instead: rows 21 to 75 are visible.
		renderer.onSurfaceChanged(null, 1920, 1080);
		assertEquals(21, renderer.startY);
		assertEquals(75, renderer.endY);
		renderer.addDrop(0, 0, 1);
		assertEquals(0.10001f, renderer.heights[0][21], 1e-6);

		// On a square screen the grid fills it, up to index 95 = quality - 1.
		renderer.onSurfaceChanged(null, 1000, 1000);
		assertEquals(95, renderer.endX);
		// A frame drawn after a resize must not throw.
		renderer.onDrawFrame(null);
		engine.onDestroy();
	}
}
