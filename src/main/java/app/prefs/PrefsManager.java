/*
 * Provides one process-wide wrapper around private SharedPreferences, created lazily from the
 * first context passed in.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    public static PrefsManager instance;
    public SharedPreferences preferences;

    public PrefsManager(Context context)
    {
        //accept any context here
        preferences = context.getSharedPreferences( "WaterRipples.sharedName", Context.MODE_PRIVATE );
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static PrefsManager getInstance(Context context)
    {
        if( instance == null )
            instance = new PrefsManager(context);

        return instance;
    }

}
