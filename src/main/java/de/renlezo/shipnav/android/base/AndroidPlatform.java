/*
 * Android implementation of the game's Platform interface, mapping colours, images, fonts, file
 * storage, dialogs, permissions, statistics, the feedback email and purchase state onto Android
 * APIs. Resource lookups are passed on to an AndroidResourceAccess built in the constructor. Every
 * file operation goes through getFile, which turns a StorageType plus a relative path into an
 * FSFFile under the app's internal files directory or a public directory on external storage.
 * Dialogs and toasts are posted to the UI thread, so callers on other threads get their answer
 * later through a listener. Statistics sending uses the statisticsSender field as a busy flag, and
 * purchase state is kept in isBoughtCache.
 */
package de.renlezo.shipnav.android.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.renlezo_it.filesystemfacade.facade.FSFFile;
import com.renlezo_it.filesystemfacade.facade.FSFSystem;
import com.renlezo_it.filesystemfacade.nativefs.NativeFS;

import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.shipnav.R;
import de.renlezo.shipnav.android.iab.GeneralIAB;
import de.renlezo.shipnav.android.iab.ShipNavIABUtil;
import de.renlezo.shipnav.android.view.GameActivity;
import de.renlezo.shipnav.commongame.base.CommonLogger;
import de.renlezo.shipnav.commongame.base.Platform;
import de.renlezo.shipnav.commongame.base.TextInputResultListener;
import de.renlezo.shipnav.commongame.model.GameAnimationFrame;
import de.renlezo.shipnav.commongame.model.GameColor;
import de.renlezo.shipnav.commongame.model.GameFont;
import de.renlezo.shipnav.commongame.model.GameImage;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter;
import de.renlezo.shipnav.commonshipnav.base.PlaformUtil;
import de.renlezo.shipnav.commonshipnav.base.StatisticsSender;
import de.renlezo.shipnav.commonshipnav.base.Types;
import de.renlezo.shipnav.commonshipnav.model.InputMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class AndroidPlatform implements Platform {
	private static final int APPLICATION_CODE = 1264898038;
	private AndroidResourceAccess resourceAccess;
    private GameActivity gameActivity;
    /**
     * File objects are always built from absolute path strings through createByPath on this native
     * file system.
     */
    private FSFSystem fsfSystem = new NativeFS();	

    /**
     * Non-null exactly while a statistics upload is running; set in sendStatisticsIfNotBusy and
     * cleared in statisticsSenderFinished, both synchronized on this instance.
     */
    private StatisticsSender statisticsSender = null;
    
    private GeneralIAB generalIAB;
    /**
     * The getter returns this map itself, not a copy, so any filling done by callers is visible
     * here; TreeMap keeps the SKU keys sorted.
     */
    private Map<String, String> skuToDetailsMap = new TreeMap<String, String>();
    /**
     * Boxed so null can mean "never checked"; readIsBoughtFromCache relies on that to force a
     * first live check.
     */
    private Boolean isBoughtCache = null;
    
    public AndroidPlatform(Resources resources, GameActivity gameActivity) {
    	resourceAccess = new AndroidResourceAccess(this, resources, gameActivity.getContext());
    	this.gameActivity = gameActivity;
    }
    
    public void setGeneralIAB(GeneralIAB generalIAB) {
		this.generalIAB = generalIAB;
	}

	@Override
    public GameColor getColorRed() {
    	return new GameColor(Color.RED);
    }

	@Override
    public GameColor getColorYellow() {
    	return new GameColor(Color.YELLOW);
    }
	
	@Override
    public GameColor getColorBlue() {
    	return new GameColor(Color.BLUE);
    }

	@Override
    public GameColor getColorGreen() {
    	return new GameColor(Color.GREEN);
    }

	@Override
    public GameColor getColorGray() {
    	return new GameColor(Color.GRAY);
    }

	@Override
    public GameColor getColorBlack() {
    	return new GameColor(Color.BLACK);
    }

	@Override
    public GameColor getColorWhite() {
    	return new GameColor(Color.WHITE);
    }
	
	@Override
	public GameColor getCustomColor(int r, int g, int b) {
		// Alpha is fixed at 255, fully opaque; for example getCustomColor(10, 20, 30) gives
		// argb(255, 10, 20, 30).
		return new GameColor(Color.argb(255, r, g, b));
	}

	@Override
	public GameColor getCustomColor(int alpha, int r, int g, int b) {
		return new GameColor(Color.argb(alpha, r, g, b));
	}
	
	@Override
    public GameImage getImage(Types.ImageResource imageResource) throws Exception {
    	return resourceAccess.getImage(imageResource);
    }

	@Override
    public List<GameAnimationFrame> getAnimationFrames(Types.AnimationResource animationResource) throws Exception {
    	return resourceAccess.getAnimationFrames(animationResource);
    }
    
	@Override
    public GameFont getFont(Types.Font font) throws Exception {
    	return resourceAccess.getFont(font);
    }

	@Override
	public String getRawResourceAsString(Types.RawResource rawResource, int index) throws Exception {
		return resourceAccess.readRawResourceAsUTF8String(rawResource, index);
	}
	
	@Override
	public int getRawResourceNumberOfElements(Types.RawResource rawResource) throws Exception {
		return resourceAccess.getElementsPerResource(rawResource);
	}

	@Override
	public String getRawResourceName(Types.RawResource rawResource, int index) throws Exception {
		return resourceAccess.getRawResourceName(gameActivity.getContext(), rawResource, index);
	}


	@Override
    public CommonLogger getLogger() {
    	return new AndroidLogger();
    }

	@Override
    public void setPresenter(GameScreenPresenter screenPresenter){
    	gameActivity.setGameScreenPresenter(screenPresenter);
    } 
	
	@Override
	public GameImage createGameImageFromColorMap(Map<GameVector, GameColor> colorMap, GameVector imageSize,
			GameColor backgroundColor) {
		
		// The casts truncate, so a size of 10.7 x 4.2 yields a 10 x 4 bitmap; a width or height
		// below 1 makes Bitmap.createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap((int)imageSize.getX(), (int)imageSize.getY(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = new Paint();
		paint.setColor(backgroundColor.getAsInt());
		// The background is painted first so that the single pixels drawn in the loop below
		// overwrite it.
		canvas.drawRect(0, 0, (float)imageSize.getX(), (float)imageSize.getY(), paint);
		
		for (Map.Entry<GameVector, GameColor> colorEntry: colorMap.entrySet()) {
			paint.setColor(colorEntry.getValue().getAsInt());
			
			GameVector position = colorEntry.getKey();
			// Each key is one pixel coordinate, truncated like the size: an entry at (3.9, 2.0)
			// colours pixel (3, 2). If two keys truncate to the same pixel, the one met later in
			// the iteration wins, and points outside the bitmap are clipped by the canvas.
			canvas.drawRect((int)position.getX(), (int)position.getY(), (int)position.getX() + 1, (int)position.getY() + 1, paint);
		}
		
		GameImage gameImage = new GameImage();
		gameImage.setHasAlpha(false);
		gameImage.setSize(imageSize);
		// Every image built here gets this same id.
		gameImage.setId("colorMapImage");
		gameImage.setImageObject(bitmap);
		
		return gameImage;
	}
	
	@Override
	public void getTextInput(final String title, final String message, final String defaultValue, final TextInputResultListener listener) {
		// The dialog must be built on the UI thread, so this method returns at once and the answer
		// arrives later through the listener.
		gameActivity.getActivity().runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(gameActivity.getContext());

				alert.setTitle(title);
				alert.setMessage(message);

				// Set an EditText view to get user input 
				final EditText input = new EditText(gameActivity.getContext());
				alert.setView(input);
				
				// A null default is shown as an empty field.
				input.setText(defaultValue == null ? "" : defaultValue);

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				  // Ok passes the text, which can be empty; Cancel passes null, so the listener
				  // can tell a cancel from an empty entry. If the dialog is dismissed with the
				  // back button, neither button listener runs.
				  listener.onTextInputResult(input.getText().toString());
				  }
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    listener.onTextInputResult(null);
				  }
				});

				alert.show();
				
			}
		});
	}
	
	@Override
	public void showMessageDialog(final String title, final String message) {
		gameActivity.getActivity().runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(gameActivity.getContext());

				alert.setTitle(title);
				alert.setMessage(message);

				// A null listener means the button only dismisses the dialog.
				alert.setPositiveButton("Ok", null);

				alert.show();
				
			}
		});
	}

	@Override
	public InputMode getDefaultInputMode() {
		return InputMode.MULTI_POINTER;
	}
	
    /**
     * Resolves the external directory named after the package name plus a suffix and creates it if
     * needed. It throws if the storage root or the created directory does not exist.
     */
    public static File getPublicApplicationDir(Context context) throws Exception {
    	File result;
    	
    	File root = Environment.getExternalStorageDirectory();
    	
    	if (!root.exists()) {
    		throw new Exception("Root directory >>" + root + "<< does not exist!");
    	}
    	
    	String superResulutionText = "";
    	String debugText = !"release".equals(context) ? "_release" : "";
    	result = new File(root, context.getPackageName() + superResulutionText + debugText);
		
		if (!result.exists()) {
			result.mkdirs();
		}
		
		// The result of mkdirs is not used; this second exists check is what detects a directory
		// that could not be created.
		if (!result.exists()) {
			throw new Exception("Directory >>" + result + "<< does not exist and could not be created");
		}
		
    	return result;
    }
	
	
	/**
	 * Maps a storage type and relative path to a file. Backslashes become slashes and one leading
	 * slash is dropped, so "\\saves\\a.dat" becomes "saves/a.dat" and resolves to
	 * "<filesDir>/saves/a.dat". For any StorageType other than the two handled, fileDir stays null
	 * and getAbsolutePath below throws.
	 */
	private FSFFile getFile(StorageType storageType, String path, boolean createParentDirs) throws Exception {
		File fileDir = null;
		if (storageType == StorageType.INTERNAL) {
			fileDir = gameActivity.getContext().getFilesDir();
		} else if (storageType == StorageType.EXTERNAL) {
			fileDir = getPublicApplicationDir(gameActivity.getContext());
		}
		
		String cleanedPath = path;
		
		cleanedPath = cleanedPath.replace("\\", "/");
		if (cleanedPath.startsWith("/")) {
			cleanedPath = cleanedPath.substring(1);
		}
		
		FSFFile result = fsfSystem.createByPath(fileDir.getAbsolutePath() + "/" + cleanedPath);
		if (createParentDirs) {
			// Every caller except deleteFile passes true, so even reads and path lookups create
			// the parent directories of a file that does not exist.
			result.getParentFile().mkdirs();
		}
		
		return result;
	}

	@Override
	public <K> K readObjectOrNull(StorageType storageType, String path, Class<K> clazz) throws Exception {
		// A missing file gives null; any other failure, including deserialization, propagates to
		// the caller.
		FSFFile file = getFile(storageType, path, true);
		
		if (!file.exists()) {
			return null;
		}
		
		return file.readObject(clazz);
	}

	@Override
	public <K> void writeObject(StorageType storageType, String path, K object) throws Exception {
		getFile(storageType, path, true).writeObject(object);
	}
	
	@Override
	public void writeStringToFile(StorageType storageType, String path, String content) throws Exception {		
		try {
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					getFile(storageType, path, true).getOutputStream(false));
			try {
			    // The encoding is named explicitly, so the bytes do not depend on the platform
			    // default charset.
			    byte[] data = content.getBytes("UTF-8");
			    bufferedOutputStream.write(data);
			} finally {
			    bufferedOutputStream.close();
			}
		} catch (Exception e) {
			throw new Exception("Could not write file '" + path + "'", e);
		}
	}

	@Override
	public void deleteFile(StorageType storageType, String path) throws Exception {
		FSFFile file = getFile(storageType, path, false);
		
		if (file.exists()) {
			file.delete();
		}
	}

	@Override
	public InputStream getInputStreamOrNull(StorageType storageType, String path) {
		try {
			FSFFile file = getFile(storageType, path, true);
			
			if (!file.exists()) {
				return null;
			}
			
			return file.getInputStream();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getStringOrNull(StorageType storageType, String path) {
		try {
			FSFFile file = getFile(storageType, path, true);
			
			if (!file.exists()) {
				return null;
			}
			
			// Reads the whole file into memory and decodes it as UTF-8.
			return new String(file.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void log(Object location, String text) {
	}

	@Override
	public String getAbsolutePath(StorageType storageType, String path) {
		try {
			// Returns null on failure after printing the stack trace, instead of throwing.
			return getFile(storageType, path, true).getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void handleMissingResourceError(String message) {
    	Toast.makeText(gameActivity.getContext(), "Missing resource: "+message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void quit() {
		gameActivity.getActivity().finish();
	}

	@Override
	public Map<String, GameImage> getIdToImageMap() throws Exception {
    	return resourceAccess.getIdToImageMap();
	}
	
	@Override
	public Map<String, GameFont> getIdToFontMap() throws Exception {
    	return resourceAccess.getIdToFontMap();
	}
	
	@Override
	public boolean isExternalDirPermissionGranted() {
        // This is a runtime check, so the answer can change while the app runs if the user grants
        // or revokes the permission.
        if (ContextCompat.checkSelfPermission(gameActivity.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
        	return false;
        } else {
        	return true;
        }
	}

	@Override
	public void showExternalDirPermissionRequest() {
        // The request is asynchronous; Android shows its own prompt and delivers the outcome to
        // the activity's onRequestPermissionsResult with the request code declared below.
        ActivityCompat.requestPermissions(gameActivity.getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE_PERMISSIONS_REQUEST_WRITE_STORAGE);
	}
	private static final int REQUEST_CODE_PERMISSIONS_REQUEST_WRITE_STORAGE = 1001;

	@Override
	public void addStatistics(Double fps, Double idleDuration,
			Double drawDuration, Double updateDuration, Integer levelID,
			String levelPos, Integer levelRemainingSeconds, String levelState) {
		try {
			// Samples are handed to PlaformUtil together with the internal "statistics" location.
			// Failures are printed and logged but not rethrown.
			PlaformUtil.addStatistics(this, getStatisticsDir(), fps, idleDuration,
					drawDuration, updateDuration, levelID, levelPos, levelRemainingSeconds, levelState);
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().error(e);
		}
	}

	@Override
	public synchronized void sendStatisticsIfNotBusy() {
		if (statisticsSender != null) {
			return;
		}
		
		try {
			statisticsSender = PlaformUtil.createStatisticsSender(this, getStatisticsDir());
			statisticsSender.start();
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().error(e);
		}
	}
	
	private FSFFile getStatisticsDir() throws Exception {
		// Points to "statistics" inside the internal files directory; passing true makes sure that
		// directory exists.
		return getFile(StorageType.INTERNAL, "statistics", true);
	}

	@Override
	public synchronized void statisticsSenderFinished(Exception e) {
		statisticsSender = null;
	}

	@Override
	public String getSystemType() {
		// Builds a one-line device summary from the Build constants.
		return "Manufacturer: " + Build.MANUFACTURER + ", Model: " + Build.MODEL + ", Brand: " + Build.BRAND
				+ ", OS: " + Build.VERSION.RELEASE+ ", API-Level: " + Build.VERSION.SDK_INT;
	}

	public static void toast(final Context context, final String message) {
		toast(context, message, Toast.LENGTH_SHORT);
	}
	/**
	 * The background step does nothing; the task is only used because onPostExecute runs on the
	 * main thread, where the toast is then shown.
	 */
	public static void toast(final Context context, final String message, final int length) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPostExecute(Object result) {
				Toast.makeText(context, message, length).show();
			}

			@Override
			protected Object doInBackground(Object... params) {
				return null;
			}
		}.execute();
	}

	@Override
	public void handleInternalError(Exception e) {
		Log.e("ShipNav", "internal error", e);
	}
	
	/**
	 * Builds a multi-line block of system, screen, locale, keyboard and package details. Any
	 * exception is turned into an error text instead of propagating, so the feedback email can
	 * still be sent without it.
	 */
	private String readEnvironmentInfoString() {
		try {
			Activity activity = gameActivity.getActivity();
			
	    	String result = "";
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM_dd  HH:mm");
			
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
			String keyboard = "Hardware Keyboard";
			String release = "release";
			
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			
			result += "System:";
			result += "\n   OS version: " + android.os.Build.VERSION.RELEASE + ", API Level:" + android.os.Build.VERSION.SDK_INT;
			result += "\n   Device: " + android.os.Build.MANUFACTURER + " '" + android.os.Build.MODEL + "' (" + android.os.Build.BRAND + ")";
			result += "\n   Language/Country: " + Locale.getDefault().getDisplayLanguage() + "/" + activity.getResources().getConfiguration().locale.getDisplayCountry();
			// Width and height come from the default display, in pixels.
			result += "\n   Screen: " + activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() + "x" + activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
			// Prints true when the configuration reports a keyboard type other than "no keys".
			result += "\n   " + keyboard + ": " + (activity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
			result += "\n   App version: " + release + ",  v" + pInfo.versionName + " (" + pInfo.versionCode + ")";
			result += "\n   Install/Update: " + sdf.format(pInfo.firstInstallTime) + " / " + sdf.format(pInfo.lastUpdateTime);
			
			return result;
		} catch (Exception e) {
			return "Could not read environment info: " + e;
		}
	}

	@Override
	public void sendEMail(String mailAddress) {
		try {
			// The body starts with the environment block, followed by headed sections left empty
			// for the user to fill in.
			String text = "";
			
			text += readEnvironmentInfoString();
			
			Activity activity = gameActivity.getActivity();
			
			text += "\n\n";
			text += "My personal rating (0 = bad, 5=ok, 10=good):";
			text += "\n";
			
			text += "\n\n";
			text += "What I like about the game (optional):";
			text += "\n";
			
			text += "\n\n";
			text += "What I do NOT like about the game (optional):";
			text += "\n";
			
			text += "\n\n";
			text += "What I don't understand in the game (optional):";
			text += "\n";
			
			text += "\n\n";
			text += "Feature(s)/function(s) that I want to suggest (optional):";
			text += "\n";			
			
			text += "\n\n";
			text += "Other topics (optional):";
			text += "\n";		
			
			// The subject is "Feedback: " plus the app name from resources. Any failure here goes
			// to handleError with a toast.
			EasyAndroidUtil.sendEMail(activity, mailAddress, "Feedback: " + activity.getString(R.string.app_name), text);
		} catch (Exception e) {
			handleError(e, true);
		}
	}
	
	/**
	 * Logs under the application info name as tag, then optionally toasts the error. Any throwable
	 * raised while doing so is logged under the fixed "ShipNav" tag and swallowed, so error
	 * handling itself never throws.
	 */
	public void handleError(Throwable e, boolean showToast) {
		try {
			Log.e(gameActivity.getContext().getApplicationInfo().name, "Error", e);
			
			EasyAndroidUtil.toStringAndroidBugfix(e);

			if (showToast) {
				toast(gameActivity.getContext(), "Ship Nav Error: " + e);
			}
		} catch (Throwable e2) {
			// nothing we can show to the user here
			Log.e("ShipNav", "Unexpected error", e2);
		}
	}
	

	public Map<String, String> getSKUToDetailsMap() {
		return skuToDetailsMap;
	}

	public void logPurchaseFlow(String method, String message, Throwable throwable) {
		Log.d(gameActivity.getContext().getApplicationInfo().name, "Purchase Flow: " + method + ":" + message, throwable);
	}
	
	@Override
	public boolean isBought() {
		// Always queries ShipNavIABUtil again and stores the answer, so this both refreshes the
		// cache and returns it.
		updateIsBoughtCache();
		return isBoughtCache;
	}
	
	@Override
	public boolean readIsBoughtFromCache() {
		// On the first call this falls through to the live check. Later calls return the stored
		// value until isBought or updateIsBoughtCache runs again.
		if (isBoughtCache == null) {
			return isBought();
		}
		
		return isBoughtCache;
	}


	public void updateIsBoughtCache() {
		isBoughtCache = ShipNavIABUtil.checkIsBought(this);
	}

	@Override
	public void buyLevelPack() {
		logPurchaseFlow("AndroidPlatform.buySubscription", "called method", null);
		// Uses whatever setGeneralIAB stored, which is null if it was never called.
		ShipNavIABUtil.buySubscription(this, generalIAB);
	}

	@Override
	public String getAppVersion() {
		return "10004-release()";
	}
	
}
