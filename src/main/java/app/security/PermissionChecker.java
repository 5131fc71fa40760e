/*
 * Checks a permission for the current process's pid and uid and returns the platform grant code.
 */
package app.security;

import android.content.Context;
import android.os.Process;

public class PermissionChecker
{
    public static int checkPermission( Context context, String permission )
    {
        return context.checkPermission( permission, Process.myPid(), Process.myUid() );
    }
}
