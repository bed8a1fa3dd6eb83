/*
 * Application subclass that starts the engine and its service modules, then exposes static helpers
 * that reach it through EngineGlobals.ApplicationInstance. onCreate publishes the instance, loads
 * the native libraries listed in resources, derives language and country codes, installs
 * Helpshift, builds the module objects and creates a notification channel. The activity lifecycle
 * callbacks then forward events only from EngineActivity to those modules, and they track the top
 * and main activities. The static helpers depend on onCreate having set the global instance;
 * before that they return defaults or fail.
 */
package com.norrivik.engine;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.norrivik.engine.ads.AdManager;
import com.norrivik.engine.ads.AdManagerFairBid;
import com.norrivik.engine.helpshift.HelpshiftSystem;
import com.norrivik.engine.report.ReportSystem;
import com.norrivik.facebook.FacebookBridge;
import com.norrivik.googleplay.GooglePlayServicesClient;
import com.norrivik.payment.openiab.OpenIABPaymentSystem;
import com.norrivik.reminder.AlarmReceiver;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EngineApp extends Application implements Application.ActivityLifecycleCallbacks
{
	private static final String CLASS_TAG = "EngineApp";

	/**
	 * A soft reference, so tracking the top activity does not keep it alive; the getter can return
	 * null after it is collected.
	 */
	private SoftReference<Activity> mCurrentTopActivity = null;
	/**
	 * Strong reference to the last resumed EngineActivity, cleared in onActivityDestroyed.
	 */
	private EngineActivity mMainActivity = null;

	private String mLanguage;
	private String mCountryCode; 

	/**
	 * Per-process cache filled by the first successful getDeviceId_2 call and returned unchanged
	 * after that.
	 */
	private static String mUuid;
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static final String PREFS_DEVICE_ID_FILE = "device_id.xml";

	/**
	 * The module fields stay null until onCreate builds them; the lifecycle callbacks use them
	 * without null checks.
	 */
	public OpenIABPaymentSystem mPaymentSystem = null;
	public ReportSystem mReportSystem = null;
	public HelpshiftSystem mHelpshiftSystem = null;
	public FacebookBridge mFacebookBridge = null;
	public GooglePlayServicesClient mGoogleClient = null;
	public AdManager mAdManager = null;
	public RemoteConfig mRemoteConfig = null;

	public static EngineApp getApp()
	{
		return EngineGlobals.ApplicationInstance;
	}

	public Activity getCurrentTopActivity()
	{
		return mCurrentTopActivity != null ? mCurrentTopActivity.get() : null;
	}

	public EngineActivity getMainActivity()
	{
		return mMainActivity;
	}

	public static String getCurrentLanguage() 
	{
		// Gives null when there is no instance, whereas getCurrentCountryCode falls back to "en".
		if(EngineGlobals.ApplicationInstance != null)
			return EngineGlobals.ApplicationInstance.mLanguage;
		return null; 
	}
	
	public static String getCurrentCountryCode() 
	{
		if(EngineGlobals.ApplicationInstance != null)
			return EngineGlobals.ApplicationInstance.mCountryCode;
		return "en"; 
	}

	@Override
	public void onCreate()
	{
		// Set before anything else so that static helpers called later in this method find the
		// instance.
		EngineGlobals.ApplicationInstance = this;
		
		super.onCreate();
		Fabric.with(this, new Crashlytics());

		// Registered before any activity exists, so the first EngineActivity's creation reaches
		// onActivityCreated.
		registerActivityLifecycleCallbacks(this);
		
		try
		{
			Log.d(CLASS_TAG, "app - onCreate");
		}
		catch(Exception ex)
		{
			Error.processException(ex);
		}

		Resources res = getResources();
		// Libraries load in array order; a missing one throws UnsatisfiedLinkError, an Error that
		// no catch here handles, so startup stops.
		String[] libs = res.getStringArray(R.array.nativeLibs);
		for(String lib : libs)
		{
			Log.d(CLASS_TAG, String.format("load lib %s", lib));
			System.loadLibrary(lib);
		}
		
		try
		{
			// Called only for its side effect; the returned helper is discarded.
			DatabaseHelper.getHelper(this);

			Locale locale = res.getConfiguration().locale;

			// Chinese is split by script. From API 24 the locale script "Hant" decides; earlier
			// versions compare the whole locale with TRADITIONAL_CHINESE (zh_TW), so zh_HK becomes
			// "zh-hans".
			if(locale.getLanguage().equals("zh"))
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
				{
					if (locale.getScript().equals("Hant"))
						mLanguage = "zh-hant";
					else
						mLanguage = "zh-hans";
				}
				else 
				{
					if (locale.toString().equals(Locale.TRADITIONAL_CHINESE.toString()))
						mLanguage = "zh-hant";
					else
						mLanguage = "zh-hans";
				}
			}
			else if(locale.getLanguage().equals("in"))
				mLanguage = "id";
			else
				mLanguage = locale.getLanguage();

			mCountryCode = locale.getCountry();

			// getCountry is empty for a locale that has only a language, for example plain "de",
			// which then gets "RU".
			if(mCountryCode.isEmpty())
				mCountryCode = "RU";
			else if(mCountryCode.equals("419"))
				mCountryCode = "MX"; // Latin America region code
			
			Log.d(CLASS_TAG, String.format("Language: %s %s", mLanguage, locale.getISO3Language()));
			Log.d(CLASS_TAG, String.format("Country: %s %s", locale.getISO3Country(), mCountryCode));
		}
		catch(Exception ex)
		{
			Error.processException(ex);
		}

		// The config is built before Core.init and passed to Core.install below.
		InstallConfig installConfig = new InstallConfig.Builder()
		.setEnableDefaultFallbackLanguage(true)
		.build();
		Core.init(Support.getInstance());

		// An install failure is reported, but startup continues with the remaining modules.
		try {
			String appId = getResources().getString(R.string.helpshiftAppID);
			Core.install(EngineApp.this, getResources().getString(R.string.helpshiftApiKey),
					getResources().getString(R.string.helpshiftDomainName),
					appId, installConfig);
		} catch (InstallException e) {
			Error.processException(e);
		}

		EngineGlobals.PackageName = getApplicationContext().getPackageName();

		// Modules are built here, before any activity exists; their onCreate calls wait for
		// onActivityCreated because they need an Activity.
		mReportSystem = new ReportSystem(this);
		mHelpshiftSystem = new HelpshiftSystem();
		mFacebookBridge = new FacebookBridge();
		mPaymentSystem = new OpenIABPaymentSystem();
		mGoogleClient = new GooglePlayServicesClient();
		mAdManager = new AdManagerFairBid();
		mRemoteConfig = new RemoteConfig();

		// Notification channels exist only from API 26; the channel uses the public
		// NOTIFICATION_CHANNEL_ID constant, so other code can post to it by that id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelId  = NOTIFICATION_CHANNEL_ID;
			String channelName = "toydefense_notification";
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			notificationChannel.enableVibration(true);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		Log.d(CLASS_TAG, "app - onCreate-Done!");
	}

	@Override 
	public void onTerminate() 
	{
		super.onTerminate();

		unregisterActivityLifecycleCallbacks(this);

		// Both modules are built together in onCreate, so a non-null payment system also means the
		// ad manager exists.
		if(mPaymentSystem != null)
		{
			mPaymentSystem.onDestroy(this);
			mAdManager.onDestroy(this);
		}

		NativeEngineCallbacks.destroy();

		Log.d("engine", "app - onTerminate");
	}

	public static String getAppDirPath()
	{
		try
		{
			// With no instance the NullPointerException is caught and reported, and the method
			// returns null.
			Context context = EngineGlobals.ApplicationInstance;
	        File filesDir = context.getFilesDir();
	        return filesDir.toString();
		}
		catch(Exception ex)
		{
			Error.processException(ex);
		}

		return null;	
	}

	public static boolean isNetworkAvailable()
	{
		if(EngineGlobals.ApplicationInstance == null)
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) EngineGlobals.ApplicationInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no default network the info is null and the result is false; a network that is
		// still connecting counts as available.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	private static native void networkConnected();
	private static native void networkDisconnected();

	/**
	 * Registration runs on the UI thread, and every callback is posted to the GL thread before it
	 * calls the native methods. Each call registers one more callback.
	 */
	public static void registerNetworkCallback()
	{
		try
		{
			// The catch covers only exceptions thrown while posting this task; an exception inside
			// run() happens later on the UI thread.
			EngineGlobals.runInUIThread(new Runnable()
			{
				public void run()
				{
					ConnectivityManager connectivityManager = (ConnectivityManager) EngineGlobals.ApplicationInstance.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkRequest networkRequest = new NetworkRequest.Builder().build();
					
					ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
					{
						@Override 
						public void onAvailable(Network network) 
						{
							EngineGlobals.runInGLThread(new Runnable()
							{
								public void run() 
								{
									networkConnected();
								}
							});
						}

						@Override 
						public void onLost(Network network)
						{
							EngineGlobals.runInGLThread(new Runnable()
							{
								public void run() 
								{
									networkDisconnected();
								}
							});
						}
					};
					connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
				}
			});
		}
		catch (Exception exception)
		{
			// registration failed: report the network as disconnected
			EngineGlobals.runInGLThread(new Runnable()
			{
				public void run() 
				{
					networkDisconnected();
				}
			});
		}
	}

	public static String getConfigString(String name)
	{
		if(EngineGlobals.ApplicationInstance == null)
			return "";

		try
		{
			if(name.equalsIgnoreCase("RateMeUrl"))
			{
				String packageName = EngineGlobals.ApplicationInstance.getPackageName();
				if(packageName.toLowerCase().contains("amazon"))
				{
					return String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", packageName);
				}
				else
				{
					return String.format("market://details?id=%s", packageName);
				}
			}

			// Other names are looked up by reflection on R.string, matching the field name
			// exactly, unlike the case-insensitive RateMeUrl check. An unknown name throws
			// NoSuchFieldException, which is reported, and the method returns "".
			Class<?> r = R.string.class;
			Field field = r.getDeclaredField(name);
			int id = field.getInt(null);
			return EngineGlobals.ApplicationInstance.getResources().getString(id);
		}
		catch (Exception e)
		{
			Error.processException(e);
		}
		Log.d(CLASS_TAG, String.format("Can't get config value for %s", name));
		return "";
	}

	public static String getAppId()
	{
		if(EngineGlobals.ApplicationInstance == null)
			return "";

		return EngineGlobals.ApplicationInstance .getPackageName();
	}
	
	public static String getDeviceId_2() 
	{ 
		// Only the first call reads preferences or system ids; later calls return the cached
		// value.
		if (mUuid != null) 
		{ 
			return mUuid; 
		} 

		EngineApp app = EngineGlobals.ApplicationInstance;
		
		if(app == null)
			return "";

		final SharedPreferences prefs = app.getSharedPreferences(PREFS_DEVICE_ID_FILE, Context.MODE_PRIVATE);
		final String id = prefs.getString(PREFS_DEVICE_ID, null); 

		// A stored id comes first, so the value stays the same across launches once written.
		if (id != null) 
		{ 
			// Use the ids previously computed and stored in the prefs file 
			mUuid = id; 
		} 
		else 
		{ 
			final String androidId = Secure.getString(app.getContentResolver(), Secure.ANDROID_ID); 

			// Use the Android ID unless it's broken, in which case fallback on deviceId, 
			// unless it's not available, then fallback on a random number which we store 
			// to a prefs file 
			try 
			{ 
				// Unless the Android ID equals this one constant, it is hashed into a name-based
				// UUID, so the raw id is never returned.
				if (!"9774d56d682e549c".equals(androidId)) 
				{ 
					mUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString(); 
				} 
				else 
				{ 
					final String deviceId = ((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(); 
					// When the telephony id is null, a random UUID is used; it stays stable only
					// because it is stored.
					mUuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString() : UUID.randomUUID().toString(); 
				} 
			} 
			catch (UnsupportedEncodingException e) 
			{ 
				throw new RuntimeException(e); 
			} 
			// Write the value out to the prefs file 
			prefs.edit().putString(PREFS_DEVICE_ID, mUuid).commit(); 
		} 
		
		return mUuid; 
	}

	public static void showToast(final String message)
	{
		try
		{
			EngineGlobals.runInUIThread(new Runnable()
			{
				public void run()
				{
					// The toast is built on the UI thread with the current top activity as its
					// context.
					Toast.makeText(EngineGlobals.getCurrentTopActivity(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch(Exception ex)
		{
			Error.processException(ex);
		}	
	}

	public static void copyTextToClipboard(final String text)
	{
		try
		{
			// Returns without copying when there is no EngineActivity instance, even though the
			// clipboard is reached through the application context.
			if(EngineActivity.getInstance() == null)
				return;

			EngineGlobals.runInUIThread(new Runnable()
			{
				public void run()
				{
					ClipboardManager clipboard = (ClipboardManager) EngineGlobals.ApplicationInstance.getSystemService(Context.CLIPBOARD_SERVICE); 
					clipboard.setPrimaryClip(ClipData.newPlainText("Copied text", text));
				}
			});
		}
		catch(Exception ex)
		{
			Error.processException(ex);
		}
	}

	public static List<String> getFileList()
	{
		// The file helpers pass the global instance to DatabaseHelper without a null check, so
		// they need onCreate to have run.
		return DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).getFilesList(true);
	}

	public static boolean isFileExist(String aName)
	{
		return DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).isExists(aName);
	}

	public static byte[] getFile(String aName)
	{
		return DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).getFile(aName);
	}

	public static void fileSave(String aName, byte [] aData)
	{
		DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).saveFile(aName, aData);
	}	

	public static void fileDelete(String aName)
	{
		DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance).fileDelete(aName);
	}

	/**
	 * Lets the module onCreate calls happen once per process; it is never reset.
	 */
	private boolean isModuleOnCreateCalled = false;
	
	@Override 
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) 
	{
		Log.d(CLASS_TAG, String.format("Activity created %s", activity.getClass().toString()));
		
		if(isModuleOnCreateCalled == false)
		{
			// The first EngineActivity starts the modules, also one relaunched from recent
			// history after the process was recreated.
			if(activity.getClass().equals(EngineActivity.class))
			{
				mAdManager.onCreate(activity);
				mReportSystem.onCreate(activity);
				mFacebookBridge.onCreate(activity);
				mPaymentSystem.onCreate(activity);
				mRemoteConfig.onCreate();
				isModuleOnCreateCalled = true;
			}
		}
	}  
	
	@Override 
	public void onActivityStarted(final Activity activity) 
	{
		Log.d(CLASS_TAG, String.format("Activity started %s", activity.getClass().toString()));
		
		// A start is sent to five modules, while onActivityStopped sends a stop to only the
		// report, payment and Facebook modules.
		if(activity.getClass().equals(EngineActivity.class))
		{
			mReportSystem.onStart(activity);
			mPaymentSystem.onStart(activity);
			mFacebookBridge.onStart(activity);
			mAdManager.onStart(activity);
			mGoogleClient.onStart(activity);
		}
	}  

	@Override 
	public void onActivityResumed(final Activity activity) 
	{
		Log.d(CLASS_TAG, String.format("Activity resumed %s", activity.getClass().toString()));
		
		// Set for every activity class, not only EngineActivity.
		mCurrentTopActivity = new SoftReference<Activity>(activity);

		if(activity.getClass().equals(EngineActivity.class))
		{
			// Only EngineActivity is recorded as the main activity. It is cleared when destroyed.
			mMainActivity = (EngineActivity)activity;
			
			mReportSystem.onResume(activity);
			mPaymentSystem.onResume(activity);
			mFacebookBridge.onResume(activity);
			mGoogleClient.onResume(activity);
			mAdManager.onResume(activity);
		}
	}  
	
	@Override 
	public void onActivityPaused(final Activity activity) 
	{
		Log.d(CLASS_TAG, String.format("Activity paused %s", activity.getClass().toString()));
		
		if(activity.getClass().equals(EngineActivity.class))
		{
			mReportSystem.onPause(activity);
			mPaymentSystem.onPause(activity);
			mFacebookBridge.onPause(activity);
			mAdManager.onPause(activity);
		}
	}  

	@Override 
	public void onActivityStopped(Activity activity) 
	{
		Log.d(CLASS_TAG, String.format("Activity stopped %s", activity.getClass().toString()));
		
		if(activity.getClass().equals(EngineActivity.class))
		{
			mReportSystem.onStop(activity);
			mPaymentSystem.onStop(activity);
			mFacebookBridge.onStop(activity);
		}
	}  

	@Override 
	public void onActivityDestroyed(Activity activity) 
	{
		// An identity check, so destroying another activity leaves the main activity in place; the
		// top-activity reference is not cleared here.
		if(activity == mMainActivity)
			mMainActivity = null;
	}  

	@Override 
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) 
	{
	}

	public static void showGoogleAchievements()
	{
		try
		{
			// If there is no instance or Google client, the NullPointerException is caught and
			// reported.
			EngineGlobals.ApplicationInstance.mGoogleClient.showAchievementsUI(EngineGlobals.getCurrentTopActivity());
		}
		catch(Exception ex)
		{
			Error.processException(ex);
		}
	}

	public static void updateGooglePlayAchievement(String achievementId, float current)
	{
		try
		{
			EngineGlobals.ApplicationInstance.mGoogleClient.updateAchievementProgress(EngineGlobals.getCurrentTopActivity(), achievementId, current);
		}
		catch(Exception ex)
		{
			Error.processException(ex);
		}
	}

	public static final String NOTIFICATION_CHANNEL_ID = "td_notif";

	/**
	 * data must read "id;message;delay;" with a closing semicolon; "7;Come back;3600;" gives id
	 * "7", message "Come back" and delay 3600. If a ';' is missing, indexOf returns -1 and
	 * substring throws, and a message cannot contain ';'.
	 */
	public static void startReminder(String data)
	{
		int start = 0;
		int end = data.indexOf(';', start);
		String id = data.substring(start, end);
		Log.d("Reminder.startReminder", "Id = " + id);

		start = end + 1;
		end = data.indexOf(';', start);
		String message = data.substring(start, end);
		Log.d("Reminder.startReminder", "Message: " + message);

		start = end + 1;
		end = data.indexOf(';', start);
		String delay = data.substring(start, end);
		Log.d("Reminder.startReminder", "Delay = " + delay + ".");

		AlarmReceiver.setAlarm(id, message, Integer.parseInt(delay));
	}
}
