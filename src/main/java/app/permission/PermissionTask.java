/*
 * Checks a set of permissions against the activity's own package. It reports the result for each
 * permission back to that activity along with the caller's request code. The check runs
 * synchronously whenever run() is called.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionTask implements Runnable
{
    public final Activity activity;
    public final String[] permissions;
    public final int requestCode;

    public PermissionTask(String[] permissions, Activity activity, int requestCode)
    {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run()
    {
        // results[i] pairs with permissions[i] and holds PERMISSION_GRANTED or PERMISSION_DENIED;
        // the activity must implement PermissionCallback, or the final cast throws
        // ClassCastException.
        int[] results = new int[this.permissions.length];

        PackageManager pm = activity.getPackageManager();
        String packageName = activity.getPackageName();

        int permissionCount = this.permissions.length;
        for ( int i = 0; i < permissionCount; i++ )
            results[i] = pm.checkPermission( this.permissions[i], packageName );

        ((PermissionCallback)activity).onPermissionsResult( this.requestCode, this.permissions, results );
    }
}
