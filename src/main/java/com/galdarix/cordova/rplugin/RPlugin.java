/*
 * Exposes device-management, device-information, audio, wake-lock, certificate, crash-reporting
 * and restart operations to the web layer of a Cordova app whose web view is a Crosswalk view.
 * Each JavaScript call enters through execute, which matches the action name and mostly hands the
 * work to the Cordova thread pool. There the helper answers its CallbackContext with a
 * PluginResult, though several actions send no result at all. initialize must run first: it caches
 * the context, managers, wake locks and the prior default exception handler, registers a local
 * broadcast receiver, installs an SSL-error hook and opens a Bluetooth headset proxy. onDestroy
 * undoes the receiver and the proxy. The callback stored by the start action stays open so MDM
 * state changes can be pushed later through sendUpdate, and the certificate from the last SSL
 * error is held for JavaScript to fetch.
 */
package com.galdarix.cordova.rplugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebViewDatabase;

import com.getsentry.raven.Raven;
import com.getsentry.raven.RavenFactory;
import com.getsentry.raven.android.AndroidRavenFactory;
import com.getsentry.raven.dsn.Dsn;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.chromium.media.VideoCapture;
import org.chromium.media.VideoCaptureCamera;
import org.chromium.media.VideoCaptureCamera2;
import org.chromium.net.X509Util;
import org.crosswalk.engine.XWalkCordovaResourceClient;
import org.crosswalk.engine.XWalkCordovaView;
import org.crosswalk.engine.XWalkWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class RPlugin extends CordovaPlugin {

	private static final String TAG = RPlugin.class.getSimpleName();

	private Context 					mContext;
	/**
	 * Callback saved by the start action and reused for every pushed update; while it is null,
	 * updates are only logged and dropped.
	 */
	private CallbackContext 			mCallbackContext;
	private ICordovaCookieManager 		mCookieManager;
	private PackageManager 				mPm;
	private AudioManager  				mAudioManager;
	/**
	 * Non-null only between a successful sentryInstall and sentryUninstall, so it doubles as the
	 * installed flag.
	 */
	private Raven 						mRaven;
	/**
	 * The handler that was the default when initialize ran; the replacement installed by
	 * sentryInstall chains to it, and sentryUninstall puts it back.
	 */
	private Thread.UncaughtExceptionHandler 	mDefaultExceptionHandler;
	private DeviceAdministration 		mDeviceAdministrator;
	/**
	 * Set asynchronously by the Bluetooth service listener and reset to null on disconnect;
	 * setAudioOutRoute treats null as no headset connected.
	 */
	private BluetoothHeadset 			mBluetoothHeadset;

	/**
	 * Wake locks are created once in initialize and toggled from JavaScript; PowerManager wake
	 * locks count acquires by default, so each acquire needs its own release before the lock is
	 * actually freed.
	 */
	private PowerManager.WakeLock		mScreenWakelock; 
	private PowerManager.WakeLock		mCpuWakelock; 
	private PowerManager.WakeLock		mProximityWakelock; 
	
	/**
	 * Encoded bytes of the certificate from the most recent SSL error; the resource client writes
	 * it, and every certificate setting change clears it.
	 */
	private String 						mLastUnapprovedCertificate;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The activity serves as the context for every system service, intent and file used in
		// this plugin.
		mContext = cordova.getActivity();
		mPm = cordova.getActivity().getPackageManager();
		mDeviceAdministrator = new DeviceAdministration(mContext);
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Captured before any sentryInstall runs, so the original handler can be chained to and
		// later restored.
		mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Init Sentry
		RavenFactory.registerFactory(new AndroidRavenFactory(mContext));
		
		// Wakelocks
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Creating the locks holds nothing; they are only acquired by the wakelock and sensor
		// actions.
		mScreenWakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RPluginScreenOn");
		mCpuWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RPluginCpuOn");
		mProximityWakelock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "RPluginProximity");

		//Register MDM Activation receiver
		mCookieManager = webView.getCookieManager();
		// Listens on the app-local broadcast bus for MDM state changes; onDestroy unregisters this
		// same receiver instance.
		IntentFilter filter = new IntentFilter(PolicyReceiver.MDM_STATE_CHANGED);
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mContext);
		bm.registerReceiver(mdmStateReceiver, filter);
		
		// set a custom client to the XWalk resource handler
		final XWalkWebViewEngine engine = (XWalkWebViewEngine) webView.getEngine();
		// The Crosswalk resource client is subclassed only to record the certificate bytes of an
		// SSL error, so that JavaScript can later fetch them with getUnapprovedCertificate.
		final XWalkCordovaResourceClient resourceClient = new XWalkCordovaResourceClient(engine) {
			@Override
			public boolean onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error, String encodedBytes) {
				mLastUnapprovedCertificate = encodedBytes;
				return false; //Tell xwalk to use the default behavior
			}
		};
		
		// View setters must run on the UI thread, so the client is attached there; initialize may
		// return before this has run.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				XWalkCordovaView xwalkWebView = (XWalkCordovaView)engine.getView();
				xwalkWebView.setResourceClient(resourceClient);
			}
		});
		
		//Setup Bluetooth Proxy
		connectBluetoothProxy();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in initialize and closes the headset proxy if it had
		// connected.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mdmStateReceiver);
		disconnectBluetoothProxy();
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// An unknown action leaves handled false, so Cordova reports the action as invalid. Known
		// actions return true at once, before the scheduled work has run or answered.
		boolean handled = true;

		if (action.equals("start")) {
			// start sends no result here; the context is kept so that sendUpdate can push messages
			// on it later.
			mCallbackContext = callbackContext;
			Log.v(TAG, "RPlugin started.");
		} else if (action.equals("troubleshoot")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { troubleshoot(); } });
		} else if (action.equals("requestDeviceAdministration")) {
			// Device administration is requested on the UI thread rather than on the pool.
			cordova.getActivity().runOnUiThread(new Runnable() {public void run() { requestDeviceAdministration(); } });
		} else if (action.equals("removeDeviceAdministration")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { removeDeviceAdministration(); } });
		} else if (action.equals("isAdminActive")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { isAdminActive(callbackContext); } });
		} else if (action.equals("startAlarm")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { startAlarm(args.optString(0)); } });
		} else if (action.equals("wipeDevice")) {
			// Parsed before scheduling: only the string true, in any letter case, gives true;
			// anything else, including a missing argument, gives false.
			final boolean wipeExternalStorage = Boolean.parseBoolean(args.optString(0));
			cordova.getThreadPool().execute(new Runnable() {public void run() { wipeDevice(wipeExternalStorage); } });
		} else if (action.equals("selectiveWipe")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { selectiveWipe(); } });
		} else if (action.equals("lockDevice")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { lockDevice(); } });
		} else if (action.equals("setPasscode")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { setPasscode(callbackContext, args.optString(0));} });
		} else if (action.equals("isJailbroken")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { isJailbroken(callbackContext); } });
		} else if (action.equals("getProperties")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { getProperties(callbackContext); } });
		} else if (action.equals("getDisplayPadding")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { getDisplayPadding(callbackContext); } });
		} else if (action.equals("getConnectionInfo")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { getConnectionInfo(callbackContext); } });
		} else if (action.equals("callNumber")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { callNumber(callbackContext, args.optString(0), args.optBoolean(1)); } });
		} else if (action.equals("sendSMS")) {
			// Copies the first argument array into a list of recipient strings before opening the
			// composer.
			cordova.getThreadPool().execute(new Runnable() {public void run() { List<String> recipients = new LinkedList<String>(); JSONArray array = args.optJSONArray(0); for(int i=0; i < array.length(); i++) recipients.add(array.optString(i)); sendSMS(callbackContext, recipients, args.optString(1)); } });
		} else if (action.equals("takePicture")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { takePicture(callbackContext); } });
		} else if (action.equals("setAudioOutRoute")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { setAudioOutRoute(args.optString(0)); } });
		} else if (action.equals("increaseVolume")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { increaseVolume(); } });
		} else if (action.equals("decreaseVolume")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { decreaseVolume(); } });
		} else if (action.equals("goToHomeScreen")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { goToHomeScreen(); } });
		} else if (action.equals("appVersion")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { appVersion(callbackContext); } });
		} else if (action.equals("setDeviceId")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { setDeviceId(args.optString(0)); } });
		} else if (action.equals("clearDeviceId")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { clearDeviceId(); } });
		} else if (action.equals("clearFormData")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { clearFormData(); } });
		} else if (action.equals("sensorActivate")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { sensorActivate(args.optString(0), args.optBoolean(1)); } });
		} else if (action.equals("sensorSetDelay")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { sensorSetDelay(args.optString(0), args.optInt(1)); } });
		} else if (action.equals("screenWakelock")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { screenWakelock(args.optBoolean(0)); } });
		} else if (action.equals("cpuWakelock")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { cpuWakelock(args.optBoolean(0)); } });
		} else if (action.equals("nativeTouch")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { nativeTouch(args.optJSONObject(0)); } });
		} else if (action.equals("setCertificate")) {
			cordova.getThreadPool().execute(new Runnable() { public void run() { setCertificate(callbackContext, args.optString(0), args.optString(1)); } });
		} else if (action.equals("clearCertificate")) {
			cordova.getThreadPool().execute(new Runnable() { public void run() { clearCertificate(callbackContext); } });
		} else if (action.equals("setUseCertTrustStore")) {
			cordova.getThreadPool().execute(new Runnable() { public void run() { setUseCertTrustStore(callbackContext, args.optBoolean(0)); } });	
		} else if (action.equals("getUnapprovedCertificate")) {
			cordova.getThreadPool().execute(new Runnable() { public void run() { getUnapprovedCertificate(callbackContext); } });
		} else if (action.equals("testCrash")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { crashApp(); } });
		} else if (action.equals("getCpuUsage")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { getCpuUsage(callbackContext); } });
		} else if (action.equals("sentryInstall")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { sentryInstall(callbackContext, args.optString(0)); } });
		} else if (action.equals("sentryUninstall")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { sentryUninstall(callbackContext); } });
		} else if (action.equals("checkCCMode")) {
			cordova.getThreadPool().execute(new Runnable() { public void run() { checkCCMode(callbackContext, args.optBoolean(0)); } });
		} else if (action.equals("restartApp")) {
			cordova.getThreadPool().execute(new Runnable() {public void run() { restartApp(); } });
		} else if (action.equals("getInstallTime")) {
			// Called directly because getInstallTime schedules its own work on the pool.
			getInstallTime(callbackContext);
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Performs a touch event at the given coordinates
	 * @param coords: JSON Object
	 **/
	private void nativeTouch(final JSONObject coords) {
		// Coordinates arrive in density-independent units and are scaled to physical pixels. For
		// example, left 10, right 110, top 20 and bottom 60 at density 2 give x = (220 + 20) / 2 =
		// 120 and y = (40 + 120) / 2 = 80.
		DisplayMetrics metrics = cordova.getActivity().getResources().getDisplayMetrics();
		final float density = metrics.density;
		float left,top,right,bottom;
		try {
			left = coords.getInt("left") * density;
			top = coords.getInt("top") * density;
			right = coords.getInt("right") * density;
			bottom = coords.getInt("bottom") * density;
		} catch (JSONException e) {
			// A missing or non-integer key ends the call without dispatching any touch.
			e.printStackTrace();
			return;
		}
		// Calculate middle of the coordinates
		final int x = (int) ((right + left) / 2f);
		final int y = (int) ((top + bottom) / 2f);

		// Touch events are dispatched on the UI thread; a down and an up at one point with the
		// same time act as a single tap on the web view.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View contentView = webView.getView();
				long downTime = SystemClock.uptimeMillis();
				long eventTime = downTime;
				contentView.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
				contentView.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
			}
		});

	}
	
	private void appVersion(CallbackContext callbackContext) {
		// Stays N/A when the package lookup fails, so the callback gets OK in either case.
		String version = "N/A";
		try {
            final PackageManager packageManager = mContext.getPackageManager();
            version = packageManager.getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Could not get app version.\n" + e.toString());
		}

		PluginResult result = new PluginResult(Status.OK, version);
		callbackContext.sendPluginResult(result);
	}

	private void setPasscode(CallbackContext callbackContext, String pass) {
		Log.d(TAG, "MDM: setPasscode");
		// The administrator's boolean is returned unchanged to JavaScript as the OK payload.
		boolean valid = mDeviceAdministrator.setPasscode(pass);
		PluginResult result = new PluginResult(Status.OK, valid);
		callbackContext.sendPluginResult(result);
	}

	/**
	 * lockDevice, selectiveWipe, wipeDevice and startAlarm only log and forward to the device
	 * administrator; they send no result, so their JavaScript callbacks are never called.
	 */
	private void lockDevice() {
		Log.d(TAG, "MDM: lockDevice");
		mDeviceAdministrator.lockDevice();
	}

	private void selectiveWipe() {
		Log.d(TAG, "MDM: selectiveWipe");
		mDeviceAdministrator.selectiveWipe();
	}

	private void wipeDevice(boolean wipeExternalStorage) {
		Log.d(TAG, "MDM: wipeDevice");
		mDeviceAdministrator.wipeDevice(wipeExternalStorage);
	}

	private void startAlarm(String message) {
		Log.d(TAG, "MDM: startAlarm");
		mDeviceAdministrator.startAlarm(message);
	}

	private void isAdminActive(CallbackContext callbackContext) {
		Log.d(TAG, "MDM: isAdminActive");
		boolean isActive = mDeviceAdministrator.isAdminActive();
		PluginResult result = new PluginResult(Status.OK, isActive);
		callbackContext.sendPluginResult(result);
	}

	private void isJailbroken(final CallbackContext callbackContext) {
		// execute already runs this on the pool, and the check is scheduled again as a separate
		// pool task before the result is sent.
		cordova.getThreadPool().execute(new Runnable() { public void run() {
			boolean isJailbroken = JailbreakDetector.isJailbroken();
			PluginResult result = new PluginResult(Status.OK, isJailbroken);
			Log.d(TAG, "isJailbroken: " + isJailbroken);

			callbackContext.sendPluginResult(result);
		} });
	}

	/**
	 * Gets the current screen size in portrait mode
	 * @param displayMetrics	The display metrics object that will store the variables
	 * @param context			The current app context
	 * @return					the display metrics pointer
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static DisplayMetrics getScreenMetrics( DisplayMetrics displayMetrics ,Context context, boolean orientation_independent )
	{
		int rawHeight = 0;
		int rawWidth = 0;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Starts from the usable size reported by getMetrics; the branches below overwrite it
		// where a raw size can be read.
		display.getMetrics(displayMetrics);

		// From API 17 the real size, system bars included, is read in the current orientation.
		// With orientation_independent set and the display turned 90 or 270 degrees, the values
		// are swapped, so 1920 by 1080 in landscape comes back as 1080 by 1920.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point realSize = new Point();
			display.getRealSize(realSize);
			rawWidth = realSize.x;
			rawHeight = realSize.y;

			displayMetrics.widthPixels = rawWidth;
			displayMetrics.heightPixels = rawHeight;
			if(orientation_independent && (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270)){
				int aux = displayMetrics.widthPixels;
				displayMetrics.widthPixels = displayMetrics.heightPixels;
				displayMetrics.heightPixels = aux;
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// On API 14 to 16 the raw size is read by reflection through getRawWidth and
			// getRawHeight; any failure is swallowed and leaves the getMetrics values in place.
			try {
				Method m_height = Display.class.getMethod("getRawHeight");
				Method m_width = Display.class.getMethod("getRawWidth");

				rawWidth = (Integer) m_width.invoke(display);
				rawHeight = (Integer) m_height.invoke(display);
				displayMetrics.widthPixels = rawWidth;
				displayMetrics.heightPixels = rawHeight;
				if(!orientation_independent && (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270)){
					int aux = displayMetrics.widthPixels;
					displayMetrics.widthPixels = displayMetrics.heightPixels;
					displayMetrics.heightPixels = aux;
				}
			} catch (Exception e) {}
		}else if(orientation_independent && (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270)){
			// Below API 14 only the getMetrics size is available; it is swapped under the same
			// condition as in the API 17 branch.
			int aux = displayMetrics.widthPixels;
			displayMetrics.widthPixels = displayMetrics.heightPixels;
			displayMetrics.heightPixels = aux;
		}

		// The object that was passed in is filled and returned.
		return displayMetrics;
	}

	/**
	 * Get device properties
	 * @param callbackContext	Callback with the properties
	 */
	@SuppressLint("NewApi")
	private void getProperties(CallbackContext callbackContext) {
		// Collects every property into one map, which is sent as a single JSON object.
		Map<String, Object> postData = new HashMap<String, Object>();

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		final DisplayMetrics screenMetrics = new DisplayMetrics();
		// Called with orientation_independent set, so on API 17 and later a rotated display still
		// reports its portrait width and height.
		getScreenMetrics(screenMetrics, mContext, true);
		
		postData.put("width", screenMetrics.widthPixels);
		postData.put("height", screenMetrics.heightPixels);
		postData.put("dpi", screenMetrics.densityDpi);
		postData.put("bpp", 16); // We dont have this property!

		postData.put("os", "android");
		postData.put("os_version", Build.VERSION.RELEASE);
		postData.put("manufacturer", Build.MANUFACTURER);
		postData.put("model", Build.MODEL);

		String carrier = tm.getNetworkOperatorName();
		// Carrier, Wi-Fi MAC and phone number are added only when non-empty, so JavaScript must
		// treat those keys as optional.
		if(validString(carrier)) postData.put("carrier", carrier);

		// locale is the default locale in string form, such as en_US, and timezone is the zone ID
		// of the default calendar.
		postData.put("locale", Locale.getDefault().toString());
		postData.put("timezone", Calendar.getInstance().getTimeZone().getID());

		String wifi_mac = wifiinfo.getMacAddress();
		if(validString(wifi_mac)) postData.put("wifi_mac", wifi_mac);

		String phone_number = tm.getLine1Number();
		if(validString(phone_number)) postData.put("phone_number", phone_number);

		PluginResult result = new PluginResult(Status.OK, new JSONObject(postData));
		callbackContext.sendPluginResult(result);		
	}
	
	/**
	 * Get device padding
	 * @param callbackContext	Callback with the properties
	 */
	@SuppressLint("NewApi")
	private void getDisplayPadding(CallbackContext callbackContext) {		
		// Compares the usable size from getMetrics with the real size to find how much of the
		// screen the system bars take, and sends each padding as a fraction of the real size.
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
				
		DisplayMetrics normalMetrics = new DisplayMetrics();
		display.getMetrics(normalMetrics);
		Point normalSize = new Point(normalMetrics.widthPixels, normalMetrics.heightPixels);
		
		DisplayMetrics realMetrics = new DisplayMetrics();
		// orientation_independent is false here, so on API 17 and later the real size stays in the
		// current orientation and can be compared with the usable size.
		getScreenMetrics(realMetrics, mContext, false);
		Point realSize = new Point(realMetrics.widthPixels, realMetrics.heightPixels);
		
		int horizontal = 0;
		int vertical = 0;
		// A padding counts only on the axis whose other dimension matches. With usable 1080 by
		// 1794 and real 1080 by 1920, vertical is 126 and horizontal stays 0; if both dimensions
		// differ, both paddings stay 0.
		if (normalSize.x == realSize.x) {
			vertical = realSize.y - normalSize.y;
		}
		if (normalSize.y == realSize.y) {
			horizontal = realSize.x - normalSize.x;
		}
		
		int statusBarHeight = 0;
		// The status bar height comes from the platform dimension resource; if that resource is
		// not found, the top padding is 0.
		int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
			statusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        
        try {
			// For example, a 63 pixel status bar and a 126 pixel bottom bar on a screen 1920
			// pixels tall give top 0.0328 and bottom 0.0656; left is always 0. If building the
			// object throws, no result is sent.
			JSONObject size = new JSONObject().put("left",0).put("top", (float)statusBarHeight/realSize.y).put("right", (float)horizontal/realSize.x).put("bottom", (float)vertical/realSize.y);
			PluginResult result = new PluginResult(Status.OK, size);
			callbackContext.sendPluginResult(result);		
		} catch (JSONException e) {}		
	}

	/**
	 * Get connection information
	 * @param callbackContext	Callback with the connection information
	 */
	private void getConnectionInfo(CallbackContext callbackContext) {
		// With no active network the map stays empty, and JavaScript receives {}.
		Map<String, Object> connectionData = new HashMap<String, Object>();

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if(activeNetwork != null){
			String connection_method = "unknown";

			// Wi-Fi also adds the router SSID and BSSID; network types other than Wi-Fi, Ethernet
			// and mobile keep the method as unknown.
			if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				connection_method = "wifi";

				WifiManager wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiinfo = wifimanager.getConnectionInfo();

				Map<String, Object> connection_info = new HashMap<String, Object>();
				String ssid = wifiinfo.getSSID();
				// At most one leading and one trailing double quote are removed, so a quoted
				// "Home" becomes Home.
				if(ssid.startsWith("\"")) ssid = ssid.substring(1);
				if(ssid.endsWith("\"")) ssid = ssid.substring(0, ssid.length()-1);
				connection_info.put("router_ssid", ssid); 
				connection_info.put("router_mac", wifiinfo.getBSSID());
				connectionData.put("connection_info", new JSONObject(connection_info));
			}
			else if(activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) connection_method = "wired";
			else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) connection_method = "mobile";

			connectionData.put("connection_method", connection_method);
		}

		PluginResult result = new PluginResult(Status.OK, new JSONObject(connectionData));
		callbackContext.sendPluginResult(result);		
	}

	/**
	 * Call the phone number
	 * @param callbackContext 	Method callback context
	 * @param number			The phone number
	 * @param prompt			Wether to autidcall the number or to open the default dialer to it
	 */
	private void callNumber(CallbackContext callbackContext, String number, boolean prompt) {
		// Calls the number directly or opens the dialler
		String schemeNumber = "tel:" + number;
		// prompt true opens the dialer with the number filled in; prompt false uses ACTION_CALL,
		// which places the call without showing the dialer.
		Intent intent = new Intent(prompt ? Intent.ACTION_DIAL : Intent.ACTION_CALL, Uri.parse(schemeNumber));

		PluginResult result;
		// The handler check comes first because starting an intent that no activity handles would
		// throw; with no handler, the error NO_CALL_SUPPORT is returned instead.
		if(mPm.queryIntentActivities(intent, 0).size() > 0){
			mContext.startActivity(intent);
			result = new PluginResult(Status.OK);
		}
		else result = new PluginResult(Status.ERROR, "NO_CALL_SUPPORT");

		callbackContext.sendPluginResult(result);
	}

	/**
	 * Opens the SMS composer
	 * @param callbackContext 	Method callback context
	 * @param recipients		A list of phone numbers
	 * @param body				The SMS body
	 */
	private void sendSMS(CallbackContext callbackContext, List<String> recipients, String body) {
		// Recipients are joined with commas, so 123 and 456 give smsto:123,456, and an empty list
		// gives just smsto:.
		Uri uri = Uri.parse("smsto:"+ TextUtils.join(",", recipients));
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		// The body is put under two extra keys, so a composer that reads either key receives it.
		intent.putExtra("sms_body", body);
		intent.putExtra("android.intent.extra.TEXT", body);        
		
		PluginResult result;
		// Same handler check as in callNumber, failing with NO_SMS_SUPPORT.
		if(mPm.queryIntentActivities(intent, 0).size() > 0){
			mContext.startActivity(intent);
			result = new PluginResult(Status.OK);
		}
		else result = new PluginResult(Status.ERROR, "NO_SMS_SUPPORT");

		callbackContext.sendPluginResult(result);
	}

	/**
	 * Every picture is written to the same camera.jpg in the cache directory, so each new picture
	 * replaces the previous file; the return value is a file URL pointing to it.
	 */
	private String saveCameraPicture(byte[] data) throws IOException, FileNotFoundException
	{
		File tmpFile = new File(cordova.getActivity().getCacheDir(), "camera.jpg");

		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
		bos.write(data);
		bos.flush();
		bos.close();

		return "file://" + tmpFile.getAbsolutePath();
	}

	/**
	 * Takes a picture with the camera currently capturing video and saves it to the cache directory
	 * @param callbackContext 	Callback with the file URL of the picture
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void takePicture(final CallbackContext callbackContext)
	{
		// The callback runs when the camera delivers the picture bytes and only then answers
		// JavaScript. A failure is reported as the exception's simple class name in upper case,
		// such as IOEXCEPTION.
		VideoCapture.OnPictureTakenCallback pictureCallback = new VideoCapture.OnPictureTakenCallback() {
			@Override
			public void onPictureTaken(byte[] data) {
				try {
					String file = saveCameraPicture(data);
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, file));
				} catch (Exception e) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getClass().getSimpleName().toUpperCase()));
				}
			}
		};

		// Uses the last capture held by the older camera class if one is still available,
		// otherwise the newer one; with neither, the call fails at once with CANNOT_TAKE_PICTURE.
		if (VideoCaptureCamera.sLastCapture != null && VideoCaptureCamera.sLastCapture.get() != null){
			VideoCaptureCamera captureCamera = VideoCaptureCamera.sLastCapture.get();
			captureCamera.takePicture(pictureCallback);
		} else if (VideoCaptureCamera2.sLastCapture != null && VideoCaptureCamera2.sLastCapture.get() != null){
			VideoCaptureCamera2 captureCamera = VideoCaptureCamera2.sLastCapture.get();
			captureCamera.takePicture(pictureCallback);
		} else 
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "CANNOT_TAKE_PICTURE"));
	}
	
	/*
	 * BLUETOOTH HELPER
	 */
	BluetoothProfile.ServiceListener mBluetoothServiceListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// The proxy arrives asynchronously after connectBluetoothProxy, so the headset field
			// is null until this runs.
			mBluetoothHeadset = (BluetoothHeadset) proxy;
		}
		@Override
		public void onServiceDisconnected(int profile) {
			mBluetoothHeadset = null;
		}    
	};

	/**
	 * Make the Bluetooth service connection. It allows the check of Bluetooth devices connected to the phone
	 */
	private void connectBluetoothProxy() {
		// Without a Bluetooth adapter, no proxy is requested and the headset stays null.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			bluetoothAdapter.getProfileProxy(mContext, mBluetoothServiceListener, BluetoothProfile.HEADSET);
		}
	}
	
	/**
	 * Disconnects from the Bluetooth service
	 */
	private void disconnectBluetoothProxy() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Nothing is closed if the proxy never connected.
		if (bluetoothAdapter != null && mBluetoothHeadset != null) {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
		}
	}
	
	/**
	 * Sets the new default audio output;
	 * @param audioOut	The audio that should be set [ 'earpiece' | 'speaker' | 'software' ]
	 */
	private void setAudioOutRoute(String audioOut) {
		// Any value other than earpiece or speaker, including software, is treated as software.
		boolean earpiece = audioOut.equals("earpiece");
		boolean speaker = audioOut.equals("speaker");
		boolean software = (!earpiece && !speaker);
		// If the device has connected bluetooth HFP
		boolean bluetooth = (mBluetoothHeadset != null) && !mBluetoothHeadset.getConnectedDevices().isEmpty();
		// Software gives MODE_INVALID. Earpiece, or speaker with a headset, gives the
		// in-communication mode, or in-call before API 11. Speaker without a headset keeps
		// MODE_NORMAL.
		int mode = AudioManager.MODE_NORMAL;
		if ( software ) mode = AudioManager.MODE_INVALID;
		else if (!speaker || bluetooth) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mode = AudioManager.MODE_IN_COMMUNICATION;
			} else {
				mode = AudioManager.MODE_IN_CALL;
			}
		}
		mAudioManager.setMode(mode);
		// Speaker without a headset turns the speakerphone on. Speaker with a headset turns SCO on
		// and starts it. Earpiece and software turn both off and stop SCO.
		mAudioManager.setSpeakerphoneOn(speaker && !bluetooth);
		mAudioManager.setBluetoothScoOn(speaker && bluetooth);
		if (speaker && bluetooth)
			mAudioManager.startBluetoothSco();
		else 
			mAudioManager.stopBluetoothSco();
	}

	/**
	 * Increases the current phone volume
	 */
	private void increaseVolume() {
		// Moves the media stream one step up and shows the system volume panel; decreaseVolume
		// takes the same step down.
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * Decreases the current phone volume
	 */
	private void decreaseVolume() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}
	
	/*
	 * TROUBLESHOOT HELPERS
	 **/
	
	/**
	 * Removes the Device Admin Component
	 */
	private void removeDeviceAdministration() {
		Log.d(TAG, "MDM: removeDeviceAdministration");
		mDeviceAdministrator.removeDeviceAdministration();
	}

	/**
	 * Troubleshoots the app by going to the home screen and killing its process
	 */
	private void troubleshoot() {
		Log.v(TAG, "Troubleshoot: Killing the app!");
		// The home screen is started before the process is killed, so the launcher is in front
		// when the process ends.
		mContext.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void requestDeviceAdministration() {
		Log.d(TAG, "MDM: requestDeviceAdministration");
		mDeviceAdministrator.requestDeviceAdministration();
	}
	
	private void goToHomeScreen() {
		Log.d(TAG, "Utils: goToHomeScreen");
		Intent goHome = new Intent(Intent.ACTION_MAIN);
		goHome.addCategory(Intent.CATEGORY_HOME);
		// Sends the same home intent in a new task but, unlike troubleshoot, leaves the process
		// running.
		goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(goHome);
	}
	
	private void setDeviceId(String deviceId) {
		Utils.setDeviceId(mContext, deviceId);
		// The cookie store is flushed right after the id is stored.
		mCookieManager.flush();
	}
	
	private void clearDeviceId() {
		Utils.clearDeviceId(mContext);
	}
	
	private void clearFormData() {
		Log.d(TAG, "Utils: clearFormData");
		// Clears saved form entries from the platform web view database.
		WebViewDatabase.getInstance(mContext).clearFormData();
	}

	// Update painel.
	private void sendUpdate(String key, String value){
		// Wraps one key and one string value, for example {"mdm_enabled":"true"}, and sends it on
		// the callback saved by start.
		JSONObject r = new JSONObject();
		try {
			r.put(key,  value);
			
			if(mCallbackContext != null){
				PluginResult result = new PluginResult(Status.OK, r);
				// Keeping the callback open lets the start callback receive further updates
				// instead of being closed after the first one.
				result.setKeepCallback(true);
				mCallbackContext.sendPluginResult(result);

				Log.v(TAG, "Sending message to JS side -> Key: " + key + " Value: " + value);
			}
			else
				Log.d(TAG, "mCallbackContext is null.");
		} catch (JSONException e) {
			Log.e(TAG, "Error while creating JSONObject. Key: " + key + " Value: " + value);
			e.printStackTrace();
		}
	}

	/**
	 * Turn on/off a sensor
	 * @param sensor,   the sensor name [ 'proximity' ]
	 * @param activate, the action to be done
	 */
	private void sensorActivate(final String type, final boolean activate) {
		cordova.getThreadPool().execute(new Runnable() { public void run() {
			// Only proximity is handled; other names are ignored. While the proximity lock is
			// held, the screen turns off when the sensor is covered.
			if(type.equals("proximity")){
				// The isHeld check avoids releasing a lock that is not held, which the platform
				// rejects with an exception.
				if(activate) mProximityWakelock.acquire();
				else if(mProximityWakelock.isHeld()) mProximityWakelock.release();
			}
		} });
	}
	
	/**
	 * Set the frequency of the sensor updates
	 * @param sensor,   the sensor name [ 'proximity' ]
	 * @param frequency, the frequency desired from the sensor in ms
	 */
	@SuppressWarnings("unused")
	private void sensorSetDelay(final String sensor, final int frequency) {
	}
	
	private void screenWakelock(final boolean on) {
		cordova.getThreadPool().execute(new Runnable() { public void run() {
			// The screen lock keeps the screen on at full brightness; it uses the same acquire and
			// guarded release as the proximity lock.
			if(on) mScreenWakelock.acquire();
			else if(mScreenWakelock.isHeld()) mScreenWakelock.release();
		} });
	}
	
	private void cpuWakelock(final boolean on) {
		cordova.getThreadPool().execute(new Runnable() { public void run() {
			// The partial lock keeps the CPU running while the screen is allowed to turn off.
			if(on) mCpuWakelock.acquire();
			else if(mCpuWakelock.isHeld()) mCpuWakelock.release();
		} });
	}
	
	private void setCertificate(CallbackContext callbackContext, String domain, String certificate){
		try{
			// Clears existing entries first, then adds the domain entry; the literal string null
			// passes null instead of decoded bytes.
			X509Util.clearCertificate();
			// The certificate arrives as Base64 text; text that is not valid Base64 throws, and
			// the exception message is returned as the error.
			X509Util.addCertificate(domain, !certificate.equals("null") ? Base64.decode(certificate, Base64.DEFAULT): null);
			callbackContext.success();
			// The certificate recorded from an SSL error is dropped only after the add succeeds.
			mLastUnapprovedCertificate = null;
		}catch(Exception e){
			Log.e(TAG, "Could not add certificate", e);
			callbackContext.error(e.getMessage());
		}
	}
	
	private void clearCertificate(CallbackContext callbackContext){
		// clearCertificate and setUseCertTrustStore drop the recorded certificate first and report
		// success even when the underlying call throws; that error is only logged.
		mLastUnapprovedCertificate = null;
		try{
			X509Util.clearCertificate();
		}catch(Exception e){
			Log.e(TAG, "Could not clear certificate", e);
		}
		callbackContext.success();
	}
	
	private void setUseCertTrustStore(CallbackContext callbackContext, boolean use){
		mLastUnapprovedCertificate = null;
		try{
			X509Util.setUseCertTrustStore(use);
		}catch(Exception e){
			Log.e(TAG, "Could not set useCertTrustStore", e);
		}
		callbackContext.success();
	}
	
	private void getUnapprovedCertificate(CallbackContext callbackContext) {
		// Returns the bytes recorded by the last SSL error, or null if there was none since the
		// last certificate change.
		callbackContext.success(mLastUnapprovedCertificate);
	}
	
	private void crashApp() {
		// The exception leaves the pool task uncaught, so it reaches the default uncaught handler,
		// which is the Sentry wrapper while one is installed.
		throw new RuntimeException("This is a test");
	}

	/**
	 * Handling of messages from the MDM.
	 */
	BroadcastReceiver mdmStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the MDM state-changed action is handled; the state extra defaults to false and
			// is forwarded as the string true or false.
			String action = intent.getAction();
			if (action.equals(PolicyReceiver.MDM_STATE_CHANGED)) {
				boolean enabled = intent.getBooleanExtra(PolicyReceiver.MDM_STATE, false); 
				RPlugin.this.sendUpdate("mdm_enabled", String.valueOf(enabled));
			}
		}
	};
	
	/*
	 * CHECK UTILS
	 */
	
	
	private void getInstallTime(final CallbackContext callbackContext){
		cordova.getThreadPool().execute(new Runnable() { public void run() {
			try {
				// firstInstallTime is in milliseconds since the epoch and is sent as a decimal
				// string.
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				callbackContext.success(Long.toString(pi.firstInstallTime));
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Could not get install time", e);
				callbackContext.error(e.getMessage());
			}
		} });
	}
	
	private float readUsage() {
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();
			String []toks = load.split(" +");
			// The first line of /proc/stat splits as "cpu", then tick counters; index 4 is idle
			// and indices 1 to 3 and 5 to 8 are summed as busy. The same indices are read again
			// after the sleep so that both samples count alike.
			long idle1 = Long.parseLong(toks[4]);
			long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			try {
				// The counters need time to advance between samples; an interrupted sleep simply
				// takes the second sample early.
				Thread.sleep(360);
			} catch (Exception e) {}

			reader.seek(0);
			load = reader.readLine();
			reader.close();

			toks = load.split(" +");
			long idle2 = Long.parseLong(toks[4]);
			long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			// Example: busy 1000 and idle 4000 first, then busy 1090 and idle 4270, gives 100 × 90
			// / 360 = 25. If no ticks passed, the float division is 0/0 and gives NaN, which the
			// int cast in getCpuUsage turns into 0.
			return 100.0f * (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// Returned when reading the file fails.
		return 0;
	}
	
	private void getCpuUsage(CallbackContext callbackContext) {
		// The cast drops the fraction, so 25.9 is sent as 25; the call blocks its pool thread for
		// the whole sampling interval.
		int usage = (int) readUsage();
		PluginResult result = new PluginResult(Status.OK, usage);
		callbackContext.sendPluginResult(result);
	}
	
	/*
	 * Sentry Handling
	 */
	// Install the Sentry handling of events
	private void sentryInstall(CallbackContext callbackContext, String dsn) {
		try{
			// A second install while one is active fails with ALREADY_INSTALLED and leaves the
			// first one in place.
			if(this.mRaven != null){
				PluginResult result = new PluginResult(Status.ERROR, "ALREADY_INSTALLED");
				callbackContext.sendPluginResult(result);
			}
			else{
				// A DSN that cannot be parsed throws, and the exception's simple class name in
				// upper case is returned as the error.
				this.mRaven = RavenFactory.ravenInstance(new Dsn(dsn));
				// The new handler reports the throwable to Sentry while an instance is set, then
				// passes it to the handler saved in initialize, so the normal crash path still
				// runs.
				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable e) {
						try{
							if (mRaven != null) Raven.capture(e);
						}catch (Exception ee){
							Log.e(TAG, "Error sending excepting to Sentry.", ee);
						}
						mDefaultExceptionHandler.uncaughtException(t,e);
					}
				});
				PluginResult result = new PluginResult(Status.OK);
				callbackContext.sendPluginResult(result);
			}
		}catch(Exception e){
			PluginResult result = new PluginResult(Status.ERROR, e.getClass().getSimpleName().toUpperCase());
			callbackContext.sendPluginResult(result);
		}
	}
	
	// Uninstall the Sentry handling of events
	private void sentryUninstall(CallbackContext callbackContext) {
		if (this.mRaven != null) {
			// Restores the saved handler before closing the connection; OK is reported even when
			// nothing was installed.
			Thread.setDefaultUncaughtExceptionHandler(mDefaultExceptionHandler);
			this.mRaven.closeConnection();
			this.mRaven = null;
		}
		PluginResult result = new PluginResult(Status.OK);
		callbackContext.sendPluginResult(result);
	}

	/**
	 * Treats null and the empty string alike as absent.
	 */
	private boolean validString(String str) { return str != null && str.length() > 0; }
	
	/**
	 * Gets the current CCMode and informs to the user that the app should be restarted
	 * @param newCCMode boolean informing the new CCMode
	 */
	private void checkCCMode(CallbackContext callbackContext, boolean newCCMode){
		// The mode is stored as one serialized boolean in a file named ccmode under the app's
		// files directory.
		File file = new File(mContext.getFilesDir().toString()+"/ccmode");
		PluginResult result;
		try{
			boolean previousCCMode = false;
			boolean needRestart = false;

			// Try to read the previous CCMode written in the file (if exists)
			if (file.exists()) {
				// A missing file counts as false: a first call with false needs no restart, while
				// a first call with true writes the file and asks for one.
				DataInputStream ois = new DataInputStream(new FileInputStream(file));
				previousCCMode = ois.readBoolean();
				ois.close();
			}

			// if the ccmode has changed, store it
			if (previousCCMode != newCCMode) {
				Log.i(TAG, "CC Mode changed! Setting CC Mode as: " + newCCMode);

				// The file is rewritten only when the requested mode differs from the stored one,
				// and only then is needRestart true.
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
				dos.writeBoolean(newCCMode);
				dos.close();

				needRestart = true;
			}

			Log.i(TAG, "Restarting app required for CC Mode to take effect.");
			// OK carries needRestart; the restart itself is left to a separate restartApp call.
			result = new PluginResult(Status.OK, needRestart);
		} catch (IOException e) {
			Log.e(TAG, "Failed to write file/ccmode!");
			// Any read or write failure gives FAILED_UPDATE_CCMODE instead of a boolean.
			result = new PluginResult(Status.ERROR, "FAILED_UPDATE_CCMODE");
		}
		callbackContext.sendPluginResult(result);
	}

	/**
	 * Restart the app: schedules the launch activity shortly ahead and kills the current process.
	 */
	private void restartApp() {
		Log.w(TAG, "Restarting the app for CC Mode change.");
		// The launch intent is scheduled 500 ms ahead with the alarm manager before the process is
		// killed; without the alarm, nothing would start the app again.
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
