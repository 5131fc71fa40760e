/*
 * Callback that takes a single int result.
 */
package app.permission;

public interface ResultCallback
{
    void onResult( int result );
}
