/*
 * Main menu screen whose buttons open the ripple view, the settings screen, live wallpaper setup
 * and store pages. onClick_run and onClick_settings set a flag before the other activity covers
 * this one, and onResume reads and clears it when the user comes back. A return from the ripple
 * view may raise the rate dialog built in onCreateDialog. Each store link first looks for the
 * store app through the package manager and falls back to a web URL.
 */
package com.soltatra.wallpaper.waterripples.virtualpond;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.prefs.PrefsManager;

public class MainMenuActivity extends Activity {

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; the activity builds each
	 * managed dialog once per id and reuses it afterwards.
	 */
	public static final int DIALOG_HELP = 0;
	public static final int DIALOG_RATE = 1;
	
	public PrefsManager settings;
	/**
	 * Set by onClick_run so that the next onResume knows the user is returning from the ripple
	 * view; onResume clears it.
	 */
	public boolean rippleLaunched = false;
	public boolean settingsOpened = false;
	/**
	 * Time in ms when the rate dialog was last shown. It starts at 0 and is not saved, so the
	 * first return from the ripple view in each activity instance always passes the time check.
	 */
	public long lastRateDialogTime;

	public void onClick_otherGames(View view)
	{
		boolean marketFound = false;
		
		final String publisherName = "Sample Dev Studio";
		
		String addUrl = "market://search?q=pub:" + publisherName;
		
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(addUrl));
		
		final PackageManager manager = getPackageManager();
		// Lists the activities that can open the market URI; if one belongs to com.android.vending
		// it is launched explicitly, otherwise the web page below is tried.
		List<ResolveInfo> list = manager.queryIntentActivities(marketIntent, 0);
		
		for(ResolveInfo resolveInfo: list)
		{
			String activityPackage = resolveInfo.activityInfo.applicationInfo.packageName;
			
			if(activityPackage.equals("com.android.vending"))
			{
				ComponentName toLaunch = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,resolveInfo.activityInfo.name);
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				marketIntent.setComponent(toLaunch);
				startActivity(marketIntent);
				marketFound=true;
				break;
			}
		}
		
		// Fallback when no store app matched: the developer page as a web URL. If nothing can open
		// it, the exception is swallowed and the click does nothing.
		if (!marketFound) {
			String url = "https://play.google.com/store/apps/developer?id="+publisherName;
			marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try{
				startActivity(marketIntent);
			}catch(ActivityNotFoundException e)
			{
				
			}
		}		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Only a return from the ripple view can raise the rate dialog; a return from settings
		// just clears its own flag.
		if( rippleLaunched ) {
			rippleLaunched=false;
			
			long curTime = System.currentTimeMillis();
			
			// 240000 ms is four minutes. The dialog appears only if that long has passed since it
			// was last shown and the user has not tapped rate now, which stores
			// WaterRipples.RATE_WATER_EFFECT as true.
			if((curTime - lastRateDialogTime > 240000) 
			  && !settings.preferences.getBoolean("WaterRipples.RATE_WATER_EFFECT", false) ) {
				showDialog(DIALOG_RATE);
				lastRateDialogTime = curTime;
			}
		}else if( settingsOpened )
		{
			settingsOpened = false;
		}
		
	}
	
	/**
	 * Opens the system live wallpaper picker and then toasts a hint to select this wallpaper; if
	 * the picker cannot be started, a different toast asks the user to set it by hand.
	 */
	public final void showLiveWallpaperChooser() {  
		try{
			Intent intent = new Intent();  
			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);  
			startActivity(intent);

			Toast.makeText(this, R.string.live_wallpaper_select, Toast.LENGTH_LONG).show();
		} catch(Exception e) {
			Toast.makeText(this, R.string.set_wallpaper_manuall, Toast.LENGTH_LONG).show();  
		}
	}
	
	public void onClick_run(View view)
	{
		Intent intent = new Intent(this, RippleActivity.class);
		startActivity(intent);
		
		// The flag is set here so that onResume runs the rate-dialog check when this activity
		// comes back to the front.
		rippleLaunched = true;
	}

	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onClick_setWallpaper(View view)
	{
		// ACTION_CHANGE_LIVE_WALLPAPER with GLWallpaperService as the extra opens this wallpaper's
		// preview directly; any exception falls back to the general chooser.
		try{
			Intent setWallpaper = new Intent();
			setWallpaper.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			setWallpaper.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,new ComponentName(this, GLWallpaperService.class));
			startActivity(setWallpaper);
		}catch(Exception e) {
			showLiveWallpaperChooser();
		}
	}

	public void onClick_settings(View view)
	{
		settingsOpened = true;
		
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		settings =  PrefsManager.getInstance(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder  = new AlertDialog.Builder(this);

		switch(id) 
		{

		case DIALOG_HELP: {
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher_round);
			builder.setMessage("");

			builder.setPositiveButton("", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});

			return builder.create();
		}

		case DIALOG_RATE: {
			View view = LayoutInflater.from(this).inflate(R.layout.rate_layout, null);
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher_round);
			builder.setView(view);

			builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The flag is committed before the store opens, so onResume never offers the
					// dialog again, even if no store or browser can be launched.
					SharedPreferences.Editor editor = settings.preferences.edit();
					editor.putBoolean("WaterRipples.RATE_WATER_EFFECT", true);
					editor.commit();
					
					final MainMenuActivity activity = MainMenuActivity.this;
					
					// Same lookup as onClick_otherGames but for this app's own details page: the
					// store app if found, else the web URL, with a missing handler silently
					// ignored.
					String packageName = activity.getPackageName();
					String addUrl = "market://details?id="+packageName;
					
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(addUrl));
					
					final PackageManager manager = activity.getPackageManager();
					List<ResolveInfo> list = manager.queryIntentActivities(marketIntent, 0);
					
					for(ResolveInfo resolveInfo: list)
					{
						String activityPackage = resolveInfo.activityInfo.applicationInfo.packageName;
						
						if(activityPackage.equals("com.android.vending"))
						{
							ComponentName toLaunch = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,resolveInfo.activityInfo.name);
							marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							marketIntent.setComponent(toLaunch);
							activity.startActivity(marketIntent);
							return;
						}
					}
					
					String url = "http://play.google.com/store/apps/details?id="+packageName;
					marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try{
						activity.startActivity(marketIntent);
					}catch(ActivityNotFoundException e)
					{
						
					}
				}
			});

			// A null listener means Later only dismisses the dialog; nothing is stored, so the
			// dialog can return after another four minutes.
			builder.setNegativeButton(R.string.later, null);
			
			return builder.create();
		}
		default:
			break;
		}

		return  null;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}



}
