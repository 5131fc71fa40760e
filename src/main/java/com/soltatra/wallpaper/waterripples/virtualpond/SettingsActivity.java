/*
 * Lets the user choose and rotate the background and tune the rain, ripple, damping and quality
 * options. Each change is saved right away to the shared preferences reached through PrefsManager,
 * under keys prefixed "WaterRipples.". The background is either one of the bundled drawables or a
 * picked image file, and a quarter-screen-width preview is shown. Picking a custom image runs
 * onClickCustomBck, then requestStoragePermissions, then onRequestPermissionsResult, then
 * launchImagePicker, and finally onActivityResult. That last step turns the returned Uri into a
 * file path and passes it to loadCustomBackground. onCreate must run before any other method,
 * because it sets prefs, screenWidth and backgroundImage, which all the others use.
 */
package com.soltatra.wallpaper.waterripples.virtualpond;

import app.permission.PermissionCallback;
import app.permission.PermissionTask;
import app.permission.ResultCallback;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.prefs.PrefsManager;
import app.security.PermissionChecker;

import java.util.Arrays;

@SuppressWarnings("deprecation")
public class SettingsActivity extends Activity {
	
	/**
	 * The bundled backgrounds. backgroundIndex indexes this array, and the arrow handlers wrap
	 * that index around within its 15 entries.
	 */
	public static final int[] backgroundIds = new int[] { R.drawable.underwaterphonescreen_bck0, R.drawable.underwaterphonescreen_bck1, R.drawable.underwaterphonescreen_bck2, R.drawable.underwaterphonescreen_bck3, R.drawable.underwaterphonescreen_bck4,
																R.drawable.underwaterphonescreen_bck5, R.drawable.underwaterphonescreen_bck6, R.drawable.underwaterphonescreen_bck7, R.drawable.underwaterphonescreen_bck8, R.drawable.underwaterphonescreen_bck9,
																R.drawable.underwaterphonescreen_bck10, R.drawable.underwaterphonescreen_bck11, R.drawable.underwaterphonescreen_bck12, R.drawable.underwaterphonescreen_bck13, R.drawable.underwaterphonescreen_bck14 };

	/**
	 * A position in backgroundIds, or -1 when the background is the custom image whose path is
	 * stored under WATER_CUSTOM_BCK_PATH. It is saved under WATER_EFFECT_BCK_INDEX.
	 */
	public int				backgroundIndex;
	/**
	 * Degrees, changed in steps of 90 and never normalised. Four left turns give -360, which
	 * Matrix rotation accepts like any other angle.
	 */
	public int				backgroundRotation;
	public ImageView			backgroundImage;
	/**
	 * Display width in pixels, read in onCreate. Previews are decoded at a quarter of this width.
	 */
	public int				screenWidth;
	public PrefsManager	prefs;
	public CheckBox			rainCheckBox;
	
	/**
	 * Decodes in two passes: first only the bounds, then the pixels at a chosen sample size. A
	 * non-null path selects the file, otherwise the resource id is used. It returns null when the
	 * image cannot be decoded.
	 */
	static public Bitmap decodeScaledBitmap(Resources res, int res_id, String path, int width) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (path != null)
			BitmapFactory.decodeFile(path, options);
		else
			BitmapFactory.decodeResource(res, res_id, options);
		// Calculate inSampleSize
		int newHeight;
		// Target height that keeps the aspect ratio. For a 2000x1000 image and width 270 it is
		// 0.135 * 1000 = 135.
		newHeight = (int) (((float) width / options.outWidth) * options.outHeight);
		int imgSize;
		int targetSize;
		int inSampleSize = 1;

		// The sample size stays 1 unless the image exceeds the target. For 2000x1000 the shorter
		// side is the height, so round(1000 / 135) = 7. For 1000x2000 with newHeight 540 it is the
		// width, so round(1000 / 270) = 4.
		if (options.outHeight > newHeight || options.outWidth > width) {
			// Scale down by the rounded ratio of the shorter side to its target size.
			if (options.outWidth > options.outHeight) {
				imgSize = options.outHeight;
				targetSize = newHeight;
			} else {
				imgSize = options.outWidth;
				targetSize = width;
			}
			inSampleSize = Math.round((float) imgSize / (float) targetSize);
		}
		
		// Decode bitmap with inSampleSize set
		options.inSampleSize = inSampleSize;
		// Must be cleared; otherwise the second pass would again read only bounds and return no
		// bitmap.
		options.inJustDecodeBounds = false;
		if (path != null)
			return BitmapFactory.decodeFile(path, options);
		else
			return BitmapFactory.decodeResource(res, res_id, options);
	}

	/**
	 * Clears the rotation both in memory and in preferences. Callers run it whenever the
	 * background changes, so a turn made for the old image is not applied to the new one.
	 */
	public void resetRotation() {
		backgroundRotation = 0;
		SharedPreferences.Editor editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.WATER_EFFECT_BCK_ROTATION", 0);
		editor.commit();
	}

	/**
	 * Returns true when at least one of the read and write storage permissions is already granted.
	 * Only when both are missing does it start a request and return false. On M and later the
	 * answer arrives in onRequestPermissionsResult. Below M, a PermissionTask is posted to the
	 * main looper, but only when the activity implements PermissionCallback.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	public boolean requestStoragePermissions() {
		int granted1, granted2;
		granted1 = PermissionChecker.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		granted2 = PermissionChecker.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (granted1 != PackageManager.PERMISSION_GRANTED && granted2 != PackageManager.PERMISSION_GRANTED) {
			String[] permition_group = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
			// Throws IllegalArgumentException if any requested permission name is null or empty.
			for (String permission : permition_group)
				if (TextUtils.isEmpty(permission))
					throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permition_group)
						+ " must not contain null or empty values");
			// Must equal the case handled in onRequestPermissionsResult, or the answer is ignored.
			int requestId = 410;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (this instanceof ResultCallback ) ((ResultCallback )this ).onResult(requestId);
				requestPermissions(permition_group, requestId);
			} else if (this instanceof PermissionCallback ) {
				new Handler(Looper.getMainLooper()).post(new PermissionTask(permition_group, this, requestId));
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Requires backgroundIndex to be a valid array index; applyBackground sends -1 elsewhere. If
	 * decoding yields null, the previous preview stays.
	 */
	public void showCurrentBackground() {
		Bitmap bapIn = decodeScaledBitmap(getResources(), backgroundIds[backgroundIndex], null, screenWidth / 4);
		if (bapIn != null) {
			// Rotate it
			bapIn = rotateBitmap(bapIn);
			backgroundImage.setImageBitmap(bapIn);
		}
	}
	
	/**
	 * Routes -1 to the stored custom path and any other index to the bundled drawable.
	 */
	public void applyBackground() {
		if (backgroundIndex == -1)
			loadCustomBackground(prefs.preferences.getString("WaterRipples.WATER_CUSTOM_BCK_PATH", null));
		else
			showCurrentBackground();
	}

	/**
	 * Handles only request code 5 from launchImagePicker with RESULT_OK. The Uri is turned into a
	 * file path because loading goes through BitmapFactory.decodeFile. Any unrecognised form
	 * leaves the path null, which later fails to load and shows dialog 3.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 5) {
				final Uri uri = data.getData();
				String selectedImagePath = null;
				// Set before loading. loadCustomBackground changes it back to 0 if the image
				// cannot be shown.
				backgroundIndex = -1;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri)) {
					// ExternalStorageProvider
					if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
						final String docId = DocumentsContract.getDocumentId(uri);
						// Example: the id "primary:Pictures/a.jpg" gives type "primary" and the
						// path "<external storage dir>/Pictures/a.jpg". Ids from other volumes
						// leave the path null.
						final String[] split = docId.split(":");
						final String type = split[0];
						if ("primary".equalsIgnoreCase(type))
							selectedImagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
					}
					else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
						final String id = DocumentsContract.getDocumentId(uri);
						try {
							final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
							selectedImagePath = getDataColumn(SettingsActivity.this, contentUri, null, null);
						} catch (NumberFormatException e) {
							// Non-numeric document id: leave the path unset
						}
					}
					else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
						final String docId = DocumentsContract.getDocumentId(uri);
						// Example: "image:1234" looks up _id 1234 in the external images table. A
						// type other than image, video or audio leaves media_uri null.
						final String[] split = docId.split(":");
						final String type = split[0];
						Uri media_uri = null;
						if ("image".equals(type))
							media_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						else if ("video".equals(type))
							media_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						else if ("audio".equals(type))
							media_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						final String selection = "_id=?";
						final String[] selectionArgs = new String[] { split[1] };
						selectedImagePath = getDataColumn(SettingsActivity.this, media_uri, selection, selectionArgs);
					}
				} else {
					// Uris that are not documents. For that photos authority the last path segment
					// is taken as the path. Other content Uris are queried for their data column,
					// and file Uris give their path directly. Any other scheme leaves the path
					// null.
					if ("content".equalsIgnoreCase(uri.getScheme())) {
						if ("com.google.android.apps.photos.content".equals(uri.getAuthority()))
							selectedImagePath = uri.getLastPathSegment();
						else
			 				selectedImagePath = getDataColumn(SettingsActivity.this, uri, null, null);
					}
					else if ("file".equalsIgnoreCase(uri.getScheme()))
						selectedImagePath = uri.getPath();
				}
				
				// Remove rotation
				resetRotation();
				
				// On failure, loadCustomBackground has already fallen back to drawable 0. Only the
				// rotation reset reached preferences, because the index and path are not stored.
				if (!loadCustomBackground(selectedImagePath)) {
					showDialog(3);
				} else {
					backgroundIndex = -1;
					// Storing -1 together with the path lets applyBackground reload the custom
					// image the next time onCreate runs.
					SharedPreferences.Editor editor = prefs.preferences.edit();
					editor.putInt("WaterRipples.WATER_EFFECT_BCK_INDEX", backgroundIndex);
					editor.commit();
					// Store custom background path
					editor = prefs.preferences.edit();
					editor.putString("WaterRipples.WATER_CUSTOM_BCK_PATH", selectedImagePath);
					editor.commit();
				}
			}
		}
	}

	public void onClickLeftArrow(View view) {
		// Wraps downward: from 0 it goes to 14. From the custom value -1 it goes to -2, which is
		// below zero, so it also lands on 14.
		if (--backgroundIndex < 0)
			backgroundIndex = backgroundIds.length - 1;
		
		// Store background
		SharedPreferences.Editor editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.WATER_EFFECT_BCK_INDEX", backgroundIndex);
		editor.commit();
		// Remove rotation
		resetRotation();
		
		// Show background image
		applyBackground();
	}

	/**
	 * Restores the same defaults that onCreate falls back to: false, 75, 6, 10 and 64, plus an FPS
	 * limit of 0. The background and its rotation are left as they are.
	 */
	public void onClickResetSettings(View view) {
		SharedPreferences.Editor editor;
		
		// Reset rain check box
		rainCheckBox.setChecked(false);
		// Reset rain effect option
		editor = prefs.preferences.edit();
		editor.putBoolean("WaterRipples.WATER_RAIN", false);
		editor.commit();

		// Reset rain_sens option
		SeekBar rain_sensitivity_bar = (SeekBar) findViewById(R.id.seekBar_rain_sensitivity);
		// setProgress does not fire onStopTrackingTouch, so each default is also written to
		// preferences explicitly below.
		rain_sensitivity_bar.setProgress(75);
		// Reset rain effect sensitivity
		editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.WATER_RAIN_SENS", 75);
		editor.commit();

		// Reset ripple size option
		SeekBar ripple_size_bar = (SeekBar) findViewById(R.id.seekBar_ripple_size);
		ripple_size_bar.setProgress(6);
		// Store ripple size
		editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.WATER_RIPPLE_SIZE", 6);
		editor.commit();
				
		// Reset waves damping option
		SeekBar wave_dumping_bar = (SeekBar) findViewById(R.id.seekBar_waves_dumping);
		wave_dumping_bar.setProgress(10);
		// Save waves dumping
		editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.WATER_DUMPING", 10);
		editor.commit();
				
		// Reset water quality option
		SeekBar water_quality_bar = (SeekBar) findViewById(R.id.seekBar_water_quailty);
		water_quality_bar.setProgress(64);
		// Store water quality
		editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.WATER_QUALITY", 64);
		editor.commit();
				
		// Reset FPS limit
		SeekBar fps_limit_bar = (SeekBar) findViewById(R.id.seekBar_fps);
		fps_limit_bar.setProgress(0);
		editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.FPS_LIMIT" , 0);
		editor.commit();
	}

	public void onClickRightArrow(View view) {
		// Wraps upward: from 14, 15 exceeds the last index and becomes 0. From the custom value -1
		// it becomes 0, the first bundled image.
		if (++backgroundIndex > backgroundIds.length - 1)
			backgroundIndex = 0;

		// Store background
		SharedPreferences.Editor editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.WATER_EFFECT_BCK_INDEX", backgroundIndex);
		editor.commit();
		// Remove rotation
		resetRotation();
		
		// Show background image
		applyBackground();
	}

	public void onClickRotateLeft(View view) {
		// Stored without wrapping to 0..359, then redrawn through applyBackground, which also
		// covers a custom image.
		backgroundRotation -= 90;
		
		// Store rotation
		SharedPreferences.Editor editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.WATER_EFFECT_BCK_ROTATION", backgroundRotation);
		editor.commit();
		// Show it
		applyBackground();
	}

	public void onClickRotateRight(View view) {
		backgroundRotation += 90;
		
		// Store rotation
		SharedPreferences.Editor editor = prefs.preferences.edit();
		editor.putInt("WaterRipples.WATER_EFFECT_BCK_ROTATION", backgroundRotation);
		editor.commit();
		// Show it
		applyBackground();
	}

	/**
	 * The order matters: the layout, screenWidth, prefs and backgroundImage must all be set before
	 * applyBackground uses them. Each control is restored from preferences before its listener is
	 * attached, so restoring never writes back.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water_settings);
				
		Point disp_size = new Point();
		// Fills disp_size with the display size in pixels; only the width is kept.
		getWindowManager().getDefaultDisplay().getSize(disp_size);
		screenWidth = disp_size.x;     
		
		prefs = PrefsManager.getInstance(this);

		backgroundImage = (ImageView) findViewById(R.id.iv_bck);
		// Load background image rotation
		backgroundRotation = prefs.preferences.getInt("WaterRipples.WATER_EFFECT_BCK_ROTATION", 0);
		backgroundIndex = prefs.preferences.getInt("WaterRipples.WATER_EFFECT_BCK_INDEX", 0);
		
		applyBackground();
		
		// Rain effect      
		rainCheckBox = (CheckBox) findViewById(R.id.chbk_rain);
		// restore
		rainCheckBox.setChecked(prefs.preferences.getBoolean("WaterRipples.WATER_RAIN", false));
		// Attached after the restoring setChecked, so that initial call does not re-save. A later
		// setChecked from onClickResetSettings does fire this listener.
		rainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Store rain effect option
				SharedPreferences.Editor editor = prefs.preferences.edit();
				editor.putBoolean("WaterRipples.WATER_RAIN", isChecked);
				editor.commit();
			}
		});
		
		// Rain sensitivity
		SeekBar rain_sensitivity_bar = (SeekBar) findViewById(R.id.seekBar_rain_sensitivity);
		// restore
		rain_sensitivity_bar.setProgress(prefs.preferences.getInt("WaterRipples.WATER_RAIN_SENS", 75));
		// register seekbar change event handler
		rain_sensitivity_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The value is saved only when the user lifts the finger, not on every progress step,
			// so setProgress calls made in code never reach preferences here.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Store rain sensitivity
				SharedPreferences.Editor editor = prefs.preferences.edit();
				editor.putInt("WaterRipples.WATER_RAIN_SENS", seekBar.getProgress());
				editor.commit();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
		
		
		// Waves dumping
		SeekBar wave_dumping_bar = (SeekBar) findViewById(R.id.seekBar_waves_dumping);
		// restore
		wave_dumping_bar.setProgress(prefs.preferences.getInt("WaterRipples.WATER_DUMPING", 10));
		// register seekbar change event handler
		wave_dumping_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Store
				SharedPreferences.Editor editor = prefs.preferences.edit();
				editor.putInt("WaterRipples.WATER_DUMPING", seekBar.getProgress());
				editor.commit();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});

		// Ripple size
		SeekBar ripple_size_bar = (SeekBar) findViewById(R.id.seekBar_ripple_size);
		// restore
		ripple_size_bar.setProgress(prefs.preferences.getInt("WaterRipples.WATER_RIPPLE_SIZE", 6));
		// register seekbar change event handler
		ripple_size_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Store ripple size
				SharedPreferences.Editor editor = prefs.preferences.edit();
				editor.putInt("WaterRipples.WATER_RIPPLE_SIZE", seekBar.getProgress());
				editor.commit();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});

		// Water quality
		SeekBar water_quality_bar = (SeekBar) findViewById(R.id.seekBar_water_quailty);
		// restore
		water_quality_bar.setProgress(prefs.preferences.getInt("WaterRipples.WATER_QUALITY", 64));
		// register seekbar change event handler
		water_quality_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Store water quality
				SharedPreferences.Editor editor = prefs.preferences.edit();
				editor.putInt("WaterRipples.WATER_QUALITY", seekBar.getProgress());
				editor.commit();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
	}
	
    /** Returns the value of the data column for that Uri. This is useful for MediaStore Uris, and
     *    other file-based ContentProviders.
     * @param context	 The context.
     * @param uri 		 The Uri to query.
     * @param selection  (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.MediaColumns.DATA;
        final String[] projection = { column };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // An empty result makes moveToFirst return false, so the method falls through and
            // returns null. Any exception also ends in null, and the finally block closes the
            // cursor either way.
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        }
        catch(Exception ec) {}
        finally {
        	try {
                if (cursor != null) cursor.close();
            }
            catch(Exception ec2) {}
        }
        return null;
    }
    
	/**
	 * Passes no resources and id 0; a non-null path makes decodeScaledBitmap take its file branch.
	 */
	static public Bitmap decodeFileScaled(String path, int width) {
		return decodeScaledBitmap(null, 0, path, width);
	}

	/**
	 * Returns the same bitmap when the rotation is 0 or the input is null. Otherwise it builds a
	 * filtered, rotated copy; turns of 90 or 270 swap its width and height.
	 */
	public Bitmap rotateBitmap(Bitmap bapIn) {
		if (backgroundRotation != 0 && bapIn != null) {
			// Get rotated bitmap
			Matrix matrix = new Matrix();
			matrix.postRotate(backgroundRotation);
			bapIn = Bitmap.createBitmap(bapIn, 0, 0, bapIn.getWidth(), bapIn.getHeight(), matrix, true);
		}
		return bapIn;
	}
	
	/**
	 * Returns true once the image is shown. When the path is null or cannot be decoded, it resets
	 * backgroundIndex to 0, shows that bundled image and returns false. It writes nothing to
	 * preferences, which is left to callers.
	 */
	public boolean loadCustomBackground(String path) {
		Bitmap bapIn = decodeFileScaled(path, screenWidth / 4);
		if (bapIn != null) {
			// Rotate it
			bapIn = rotateBitmap(bapIn);
			backgroundImage.setImageBitmap(bapIn);
			return true;
		} else {
			backgroundIndex = 0;
			// Show default background image
			showCurrentBackground();
			return false;
		}
	}

	/**
	 * Ids 0, 1, 2 and 4 are help texts and 3 reports a failed custom image. Id 6 offers a
	 * permission retry, and any other id yields null.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	@Override
	public Dialog onCreateDialog(int id) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		switch(id) {
		case 0: 
			builder.setMessage(R.string.rain_desc)
			.setTitle(R.string.settings_rain_sensitivity)
			.setIcon(R.mipmap.ic_launcher_round)
			.setPositiveButton(R.string.ok, null);       
			break;
		case 1: 
			builder.setMessage(R.string.dumping_waves_desc)
			.setTitle(R.string.settings_dumping_waves)
			.setIcon(R.mipmap.ic_launcher_round)
			.setPositiveButton(R.string.ok, null);       
			break;
		case 2: 
			builder.setMessage(R.string.ripple_size)
			.setTitle(R.string.settings_ripple_size)
			.setIcon(R.mipmap.ic_launcher_round)
			.setPositiveButton(R.string.ok, null);       
			break;
		case 3: 
			builder.setMessage("Unable to load custom bkc")
			.setPositiveButton(R.string.ok, null);       
			break;
		case 4: 
			builder.setMessage(R.string.water_quality_desc)
			.setTitle(R.string.water_quality)
			.setIcon(R.mipmap.ic_launcher_round)
			.setPositiveButton(R.string.ok, null);       
			break;
		case 6: // Request permissions
			builder.setTitle(R.string.permission_title);
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.permission_msg);
			// Retrying calls requestStoragePermissions. If access is already present the picker
			// opens at once; otherwise the answer comes back through onRequestPermissionsResult.
			builder.setPositiveButton(R.string.permission_again,new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog,int which) {
		        	// Request permission
		     		if (requestStoragePermissions())
						launchImagePicker();
		        }
		    });
		    builder.setNegativeButton("Cancel", null);
			break;
		default:
			return null;
		}
		return builder.create();
	}
	
	/**
	 * Request code 5 is the one onActivityResult checks for.
	 */
	public final void launchImagePicker() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 5);
	}

	/**
	 * Below M there is no runtime request here, so the picker opens directly.
	 */
	public void onClickCustomBck(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M /*marshmallow*/) {
			// Request only if needed
			if (!requestStoragePermissions())
				return;
		}
		// Launch image picker
		launchImagePicker();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
    	case 410:
			// If request is cancelled, the result arrays are empty.
        	boolean all_granted = false;
	    	int i;
    		// The loop stops at the first denial, so i reaches the array length only when no entry
    		// was denied. A cancelled, empty result grants nothing.
    		for (i = 0; i < grantResults.length; i++) {
    			if (grantResults[i] == PackageManager.PERMISSION_DENIED)
    				break;
    		}
    		if (grantResults.length > 0 && i == grantResults.length)
    			all_granted = true;
    		// Any denial or an empty, cancelled result shows dialog 6 so the user can retry.
    		if (all_granted)
				// Launch image picker
				launchImagePicker();
    		else
    			showDialog(6);
    		break;
		default:
        }
    }
	
	/**
	 * The help handlers each show their dialog id from onCreateDialog: 4, 0, 1 and 2.
	 */
	public void help_waterQuality(View view) {
		showDialog(4);
	}	
	public void help_rain(View view) {
		showDialog(0);
	}
	public void help_dumpwaves(View view) {
		showDialog(1);
	}
	public void help_rippleSize(View view) {
		showDialog(2);
	}
	/**
	 * Nothing is saved here, because every change was already committed when it was made.
	 */
	public void onClickResetSave(View view) {
		onBackPressed();
	}
}
