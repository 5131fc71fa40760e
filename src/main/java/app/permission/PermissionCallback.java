/*
 * Receives the permission names and their check results for a request code.
 */
package app.permission;

public interface PermissionCallback
{
    void onPermissionsResult( int requestCode, String[] permissions, int[] results );
}
