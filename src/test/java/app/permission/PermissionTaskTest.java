/*
 * Checks that running PermissionTask reports back to the caller's activity through its
 * PermissionCallback. The report must carry the given request code, the same permission array and
 * one result per permission in array order. CallerActivity only keeps the last callback's
 * arguments so the test can assert on them.
 */
package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionTaskTest {

	/** The caller's activity, which takes the results. */
	public static class CallerActivity extends Activity implements PermissionCallback {
		int requestCode;
		String[] permissions;
		int[] results;

		@Override
		public void onPermissionsResult(int requestCode, String[] permissions, int[] results) {
			this.requestCode = requestCode;
			this.permissions = permissions;
			this.results = results;
		}
	}

	@Test
	public void reportsOneResultPerPermissionInOrder() {
		CallerActivity activity = Robolectric.buildActivity(CallerActivity.class).setup().get();
		// The manifest asks for storage, not for the camera.
		String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA };

		new PermissionTask(permissions, activity, 410).run();

		assertEquals(410, activity.requestCode);
		assertArrayEquals(permissions, activity.permissions);
		// The results follow the permission array's order, so index 0 (storage) is granted and
		// index 1 (camera) is denied.
		assertArrayEquals(new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }, activity.results);
	}
}
