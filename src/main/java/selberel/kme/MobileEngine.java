/*
 * Runs a native game engine inside one Android activity and connects it to platform services.
 * onCreate builds the view stack (render surface, then a full-screen splash on top), connects the
 * Play Games client, queues billing setup, and posts a delayed message that later runs
 * DoInitialize. DoInitialize checks permissions, works out a core count and memory budget for
 * nativeInit, and then sets the initialized flag that gates pause and resume forwarding. Static
 * entry points reach the live activity through instanceOf and post Handler messages; billing
 * requests go through billingMessageHandler to the Internal methods, whose IabHelper callbacks
 * report back through the Event natives. Location fixes, activity results, back presses and
 * low-battery or low-memory alerts are forwarded to native code.
 */
package selberel.kme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.selberel.top3.R;

import java.io.File;
import java.util.List;

import selberel.kme.util.IabHelper;
import selberel.kme.util.IabResult;
import selberel.kme.util.Inventory;
import selberel.kme.util.Purchase;

/**
 * The two ConnectionCallbacks interfaces share onConnected(Bundle) and the two failure listeners
 * share onConnectionFailed(ConnectionResult), so one method serves both the LocationClient and the
 * GoogleApiClient; the activity is also the IabHelper setup, inventory and consume listener.
 */
public class MobileEngine extends Activity
		implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnConsumeFinishedListener {
	static {
		// Loads the KME library when the class is initialized, so the native methods below are
		// linked before any of them can be called.
		System.loadLibrary("KME");
	}

	/**
	 * Developer payload sent with every purchase flow launched by the Internal purchase methods.
	 */
	public static String dPayload = "payload";
	/**
	 * The five pieces are joined in the order 4, 5, 2, 1, 3 by InternalSetupInAppBilling to form
	 * the base64 key given to IabHelper.
	 */
	private static final String publicKeyPart1 = "YOUR_LICENSE_KEY_PART_1";
	private static final String publicKeyPart2 = "YOUR_LICENSE_KEY_PART_2";
	private static final String publicKeyPart3 = "YOUR_LICENSE_KEY_PART_3";
	private static final String publicKeyPart4 = "YOUR_LICENSE_KEY_PART_4";
	private static final String publicKeyPart5 = "YOUR_LICENSE_KEY_PART_5";
	// InApp billing helper
	private IabHelper m_BillingHelper;

	/**
	 * Message code that InitializationHandler answers by running DoInitialize; messages with any
	 * other code are ignored.
	 */
	final static int INITIALIZE = 0;

	/**
	 * Request codes passed to launchPurchaseFlow; the purchase result returns through
	 * onActivityResult, where IabHelper.handleActivityResult sees it first.
	 */
	public static final int PURCHASE_CONSUMABLE = 241;
	public static final int PURCHASE_NONCONSUMABLE = 242;

	/**
	 * Whether the GPS provider was enabled at the most recent CheckGPSActive call; false until
	 * that runs, and exposed through GetIsGPSActive.
	 */
	static boolean bGPSActive = false;

	// Location Service Declarations
	public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 8001;

	boolean bTextInitialized;

	/**
	 * The most recently constructed activity; every static helper and static Handler here reaches
	 * the activity only through this reference, so none of them can work before the constructor
	 * has run.
	 */
	public static MobileEngine instanceOf;

	int yIsInverted;
	int usingTouchControls;
	int leftHandedControl;
	boolean m_isLocationPermitted;
	boolean m_isCameraPermitted;
	Accelerometer accel;
	MemoryTracker mem;
	GoogleApiClient mGoogleApiClient;
	/**
	 * Splash image created in onCreate; ShowSplash and HideSplash attach or detach this same view
	 * on the content root.
	 */
	private static View mSplashView = null;

	/**
	 * Each handled message calls nativeJavaUpdate and then posts a fresh message to itself 100 ms
	 * later, so a single message starts a tick of about ten calls per second that never stops on
	 * its own. A no-argument Handler binds to the Looper of the thread that creates it, here
	 * whichever thread initializes the class.
	 */
	public static Handler JavaUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			instanceOf.nativeJavaUpdate();

			Message m = Message.obtain();
			JavaUpdateHandler.sendMessageDelayed(m, 100);
		}
	};

	/**
	 * Receives the worker core count and memory budget in bytes computed in DoInitialize.
	 */
	private native void nativeInit(int nCores, int iMaxHeapSize);

	private native void nativeOnPause();

	private native void nativeOnResume();

	private native void nativeJavaUpdate();

	/**
	 * Receives every activity result from onActivityResult, whether or not the billing helper
	 * claimed it.
	 */
	private native void nativeOnActivityResult(Activity activity,
			int requestCode, int resultCode, Intent data);

	private native void nativeLocationChanged(double fLatitude,
			double fLongitude);

	@Override
	public void onDestroy() {

        Log.w("KME", "Destroy Activity");
		// Base teardown runs first, then the Facebook helper is released, and finally System.exit
		// ends the whole process, so static state such as instanceOf and the static handlers does
		// not carry into a later launch.
		super.onDestroy(); 

		//kill facebook
		if (mGLView != null && mGLView.GetFacebookMan() != null)
            mGLView.GetFacebookMan().onDestroy();

		//Kill Java
		System.exit(0);
	}

	/**
	 * Vibrates for 100 ms. From Honeycomb on, hasVibrator lets the call be skipped on devices
	 * without a vibrator; older releases lack that method, so there the call is made directly.
	 */
	@SuppressLint("NewApi")
	static public void Vibrate() {
		Vibrator vibe = (Vibrator) instanceOf
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(vibe != null && vibe.hasVibrator()){
				vibe.vibrate(100);
			}
		} else {
			vibe.vibrate(100);
		}
	}

	/**
	 * Publishes this instance for the static helpers as soon as Android constructs the activity,
	 * before onCreate runs.
	 */
	public MobileEngine() {
		instanceOf = this;
	}

	/**
	 * Set true at the end of DoInitialize; until then onPause and onResume skip all native and
	 * view forwarding. It is read through the synchronized IsInitialized, which shares this
	 * object's lock with the synchronized DoInitialize.
	 */
	private boolean mInitialized = false;
	/**
	 * Created and registered at most once by CreateNetworkReceiver; the null check there prevents
	 * a second registration.
	 */
	private NetworkListener mStateReceiver = null;

	synchronized public boolean IsInitialized() {
		return mInitialized;
	}

	private KMERendererSurfaceView mGLView;

	/**
	 * onCreate already attaches the splash, so call this only after HideSplash: a view that still
	 * has a parent cannot be added again. It changes the view tree, so it must run on the UI
	 * thread.
	 */
	public static void ShowSplash() {
		if (mSplashView != null) {
			Log.i("Splash", "Showing splash");
			ViewGroup base = instanceOf.findViewById(android.R.id.content);
			base.addView(mSplashView);
		}
	}

	/**
	 * Registers a NetworkListener for connectivity-change broadcasts on the first call only; later
	 * calls find the stored receiver and do nothing.
	 */
	public static void CreateNetworkReceiver() {
		if (instanceOf.mStateReceiver == null) {
			instanceOf.mStateReceiver = new NetworkListener();
			instanceOf.registerReceiver(instanceOf.mStateReceiver,
					new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		}
	}

	public static void HideSplash() {
		if (mSplashView != null) {
			Log.i("Splash", "Hiding splash");
			ViewGroup base = instanceOf.findViewById(android.R.id.content);

			base.removeView(mSplashView);
		}
	}

	public static void SetSplashProgress(float fProgress) {
		float f = (float)(Math.pow(fProgress/100, 3) * 100);
	}

	/**
	 * Receives the delayed INITIALIZE message posted by onCreate; msg.obj carries the activity to
	 * initialize. It binds to the main thread, where Android constructs activities.
	 */
	@SuppressLint("HandlerLeak") private Handler InitializationHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == INITIALIZE) {
				Log.i("Startup", "Initialize start");
				((MobileEngine) msg.obj).DoInitialize();
				Log.i("Startup", "Initialize end");
			}
		}
	};

	/**
	 * Lets DoExitApp, which may be called from any thread, build the exit dialog on the main
	 * thread this handler is bound to.
	 */
	@SuppressLint("HandlerLeak") public Handler DoExitAppHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DoExitAppInternal();
		}
	};

	/**
	 * Runs once, 300 ms after onCreate. The order matters: permissions come first because location
	 * setup depends on them, CheckGooglePlay must set m_bHasGooglePlay before the location branch,
	 * and mInitialized is set only after nativeInit and InitializeGame, so the lifecycle methods
	 * never forward to a half-started engine.
	 */
	synchronized private void DoInitialize() {
		Log.i("Startup", "Initialization handler called");

		// Permissions are sampled once here; the cached flags are not rechecked later in the
		// activity's life.
		m_isLocationPermitted = CheckPermission("android.permission.ACCESS_FINE_LOCATION");
		m_isCameraPermitted = CheckPermission("android.permission.CAMERA");

		Log.i("Startup", "Permissions Checked: Location="
				+ Boolean.toString(m_isLocationPermitted) + ", Camera="
				+ Boolean.toString(m_isCameraPermitted));

		accel = new Accelerometer();
		accel.Init(getApplicationContext());
		Log.i("Startup", "Accelerometer initialized");

		Log.i("Startup", "Initialization handler created");

		CheckGooglePlay();
		Log.i("Startup", "Google Play checked");

		// Location tracking starts only with fine-location permission and working Play services;
		// otherwise m_LocationClient stays null and onConnected skips the update request. The
		// request asks for high-accuracy fixes every 16 ms, and the updates begin only once this
		// client's connect reaches onConnected.
		if (m_isLocationPermitted && m_bHasGooglePlay) {
			m_LocationRequest = LocationRequest.create();

			// Use high accuracy
			m_LocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			// Set the update interval to 16 milliseconds
			m_LocationRequest.setInterval(16);

			// Set the fastest update interval to 16 milliseconds
			m_LocationRequest.setFastestInterval(16);
			m_LocationClient = new LocationClient(this, this, this);
			m_LocationClient.connect();
			Log.i("Startup", "Location client created");
		}

		
		int dwNumCores = Runtime.getRuntime().availableProcessors();
		Log.i("Startup", Integer.toString(dwNumCores) + " cores");

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);
				
		int MinCoresAllowed = 0; // allow a minimum of 0 cores
				
		// One core is subtracted and the result floored at zero: 4 cores give 3, and a single core
		// gives 0.
		dwNumCores -= 1;

		if(dwNumCores < MinCoresAllowed)
			dwNumCores =0;

        // The budget is 35% of the free memory above the low-memory threshold, clamped to
        // 0..Integer.MAX_VALUE. For example, availMem 1,000,000,000 and threshold 200,000,000 give
        // 800,000,000 × 0.35 = 280,000,000. If availMem is below the threshold, the negative
        // product is raised to 0, and very large values are capped so the int cast cannot wrap.
        int availableAllowed = (int)Math.min(Math.max(0L, (long)((memInfo.availMem - memInfo.threshold) * .35)), Integer.MAX_VALUE);
        nativeInit(dwNumCores, availableAllowed);

		Log.i("Startup", "Native init complete");

		mGLView.InitializeGame();
		Log.i("Startup", "mGLView.InitializeGame");

		yIsInverted = 0;
		usingTouchControls = 0;
		leftHandedControl = 0;

		bTextInitialized = false;

		mInitialized = true;
		
		SendSaveLocations();
	}

	/**
	 * Gives native code an internal path and an external path. When getExternalCacheDir returns
	 * null, as it does when shared storage is unavailable, the internal files directory is sent
	 * for both, so native code always receives two directories.
	 */
	public static void SendSaveLocations()
	{
		String sInternalSaveLocation = instanceOf.getFilesDir().getAbsolutePath();
		File externalCacheDir = instanceOf.getExternalCacheDir();
		String sExternalSaveLocation = (externalCacheDir != null) ? externalCacheDir.getAbsolutePath() : null;

    	nativeInternalSaveLocation(sInternalSaveLocation);
    	if(sExternalSaveLocation != null)
    	{
    	   nativeExternalSaveLocation(sExternalSaveLocation);
    	}
    	else
    	{
    	   // No external cache directory, fall back to internal storage
    	   nativeExternalSaveLocation(sInternalSaveLocation);
    	}		
	}
	
    private static native void nativeExternalSaveLocation(String sDirectory); 
    private static native void nativeInternalSaveLocation(String sDirectory); 

	/**
	 * Only posts a message; the confirmation dialog is built later on the handler's thread, so
	 * callers on other threads never touch the UI.
	 */
	synchronized public static void DoExitApp() {
		Message m = Message.obtain();
		instanceOf.DoExitAppHandler.sendMessage(m);
	}
	
	// The launched activity tells us if we have a purchase
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// IabHelper gets the first look at each result, and only results it does not claim go to
		// the base class; when no billing helper exists the base class is skipped too. Native code
		// and the active Facebook session then see every result regardless, including replies to
		// CONNECTION_FAILURE_RESOLUTION_REQUEST.
		if (m_BillingHelper!= null && !m_BillingHelper.handleActivityResult(
                requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		nativeOnActivityResult(this, requestCode, resultCode, data);

		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * On Yes, the views are stripped, the game and sound are shut down and mGLView is cleared
	 * before finish, which leads to onDestroy and the process exit. No just dismisses the dialog.
	 */
	private void DoExitAppInternal() {
		AlertDialog.Builder builder = new AlertDialog.Builder(instanceOf);
		builder.setTitle("Exit App");
		builder.setMessage("Do you wish to exit Tigers of the Pacific 3?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(
					final DialogInterface dialogInterface,
					final int i) {
				ViewGroup base = instanceOf.findViewById(android.R.id.content);
				if (base != null) {
					base.removeAllViews();
				}

				if (null != mGLView)
                {
					mGLView.GetGameMan().DestroyGame();
                    mGLView.GetSoundMan().Close();
					mGLView = null;
				}

				instanceOf.finish();
            }
        });
		builder.setNegativeButton("No", null);
		AlertDialog alert = builder.create();
		alert.show();
    }
	
	/**
	 * True only when the permission is granted at the moment of the call.
	 */
	private boolean CheckPermission(String sPerm) {
        Context Cxt = getApplicationContext();
        int res = Cxt.checkCallingOrSelfPermission(sPerm);
        return (res == PackageManager.PERMISSION_GRANTED);        
    }

	// JNI helper
	private static boolean GetIsGPSActive(){
		// Returns the flag from the most recent CheckGPSActive; it stays false before any check
		// and whenever location permission was missing, since onResume checks GPS only with that
		// permission.
		return bGPSActive;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Startup", "onCreate called");
		super.onCreate(savedInstanceState);

		mem = new MemoryTracker();
		mem.LogMemory("Start Activity");
		Log.i("Startup", "MemoryTracker created");

		// The render surface goes in at index 0 so the splash added below sits above it until
		// HideSplash removes it.
		ViewGroup	main = findViewById(android.R.id.content);

		Log.i("Startup", "Creating GLView");
		mGLView = new KMERendererSurfaceView(this);
		Log.i("Startup", "KMERendererSurfaceView created");

		mGLView.setId(21);
		mGLView.setKeepScreenOn(true);
		main.addView(mGLView, 0);
				
		Advertisement.instanceOf.AssignView(main);
		
		Log.i("Startup", "GLView created and added");

		Log.i("Startup", "Creating Splash ImageView");
		ImageView splashView = new ImageView(this);
		ViewGroup.LayoutParams splashParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		splashView.setLayoutParams(splashParams);
		splashView.setScaleType(ImageView.ScaleType.FIT_XY);
		splashView.setImageResource(R.drawable.splash);
		
		mSplashView = splashView;
		main.addView(mSplashView);
		
		Log.i("Startup", "Splash ImageView created and added");

		Log.i("Startup", "Progress ImageView created and added");

		Message m = Message.obtain();
		m.what = INITIALIZE;
		m.obj = this;
		// DoInitialize runs from this message 300 ms later, after onCreate has returned; until
		// then IsInitialized is false.
		InitializationHandler.sendMessageDelayed(m, 300);

		
		int iPlayServices=  GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		String sServiceMsg = String.format("Valid play services : %d",iPlayServices);
		Log.d("ONCREATE", sServiceMsg);
		   // Create a GoogleApiClient instance
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .addApi(Games.API).addScope(Games.SCOPE_GAMES)
		        .setViewForPopups(mGLView)
		        .build();
		 // The Games client connects here and again in onStart; its callbacks arrive in the shared
		 // onConnected and onConnectionFailed.
		 mGoogleApiClient.connect();

        // Initialize the GPG services
        InitializeGPG(this,savedInstanceState);
        
        // Billing setup is only queued here; it runs when billingMessageHandler handles
        // BIL_SETUP_INAPP.
        SetupInAppBilling();
	}

    @Override
    public void onStart() {
        super.onStart();
         if (mGoogleApiClient != null)
        	 mGoogleApiClient.connect();
    }
    @Override
    public void onStop() {
         // Pairs with the connect in onStart, so the Games connection is held only while the
         // activity is started.
         if (mGoogleApiClient != null)
        	 mGoogleApiClient.disconnect();

        super.onStop();
    }

	/**
	 * Keeps the latest fix in m_Location and forwards its latitude and longitude to native code.
	 * The method is synchronized on the activity, like DoInitialize.
	 */
	@Override
	public synchronized void onLocationChanged(Location location) {

		m_Location = location;
		nativeLocationChanged(location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * Fills a three-element array through Location.distanceBetween: index 0 is the distance in
	 * metres, 1 the initial bearing and 2 the final bearing, both in degrees.
	 */
	private static float[] getDistanceAndBearing(double fLatitudeA,
			double fLongitudeA, double fLatitudeB, double fLongitudeB) {
		float[] results = new float[3];
		Location.distanceBetween(fLatitudeA, fLongitudeA, fLatitudeB,
				fLongitudeB, results);
		return results;
	}

	Location m_Location = null;
	private boolean m_bHasGooglePlay = false;
	private boolean m_bConnectedToLocationClient = false;
    LocationRequest m_LocationRequest = null;
	LocationClient m_LocationClient = null;
	
	/**
	 * Maps the availability code to a name only for the log; any code outside the five listed
	 * stays Unknown. Only SUCCESS sets m_bHasGooglePlay, which gates location setup; onResume
	 * reruns this check on each resume.
	 */
	private void CheckGooglePlay() {
		int dwResult = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		String sResult = "Unknown";
		switch (dwResult) {
		case ConnectionResult.SUCCESS:
			sResult = "SUCCESS";
			break;
		case ConnectionResult.SERVICE_MISSING:
			sResult = "SERVICE_MISSING";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			sResult = "SERVICE_VERSION_UPDATE_REQUIRED";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			sResult = "SERVICE_DISABLED";
			break;
		case ConnectionResult.SERVICE_INVALID:
			sResult = "SERVICE_INVALID";
			break;
		}
		String sLogStr = "Google Play Services availablility: " + sResult;
		Log.i("GooglePlay", sLogStr);
		m_bHasGooglePlay = (dwResult == ConnectionResult.SUCCESS);

	}

	/**
	 * Both the LocationClient and the GoogleApiClient report here, so m_bConnectedToLocationClient
	 * becomes true for either one. The null check keeps a Games connection from requesting
	 * location updates when location setup was skipped.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		 Log.i("GooglePlay", "Connected to Location Client");
		m_bConnectedToLocationClient = true;
		if (m_LocationClient != null)
			m_LocationClient.requestLocationUpdates(m_LocationRequest, this);
	}

	@Override
	public void onDisconnected() {
		 Log.i("GooglePlay", "Disconnected from Location Client");

		m_bConnectedToLocationClient = false;
	}

	/**
	 * Shared by both clients. A resolvable failure launches the resolution activity with
	 * CONNECTION_FAILURE_RESOLUTION_REQUEST, whose answer comes back through onActivityResult;
	 * otherwise only the error code is logged.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		 if (connectionResult.hasResolution()) {
	            try {
	                // Start an Activity that tries to resolve the error
	                connectionResult.startResolutionForResult(
	                        this,
	                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
	                /*
	                 * Thrown if Google Play services canceled the original
	                 * PendingIntent
	                 */
	            } catch (IntentSender.SendIntentException e) {
	                // Log the error
	                e.printStackTrace();
	            }
	        } else {
	            // If no resolution is available, log the error.
	        	String sMessage = "Location Client connection error: ";
	        	sMessage += connectionResult.getErrorCode();
	        	Log.e("GooglePlay", sMessage);
	        }

	}

	/**
	 * super is never called, so the system's default finish never happens and native code decides
	 * what Back does. Before the game manager exists, Back does nothing.
	 */
	@Override
	public void onBackPressed() {
		if(mGLView != null && mGLView.GetGameMan() != null)
			mGLView.GetGameMan().nativeBack();
	}

	/**
	 * Registered in onResume and unregistered in onPause. The two must stay paired, because
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private BroadcastReceiver mBatteryLowReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if(mGLView.GetGameMan() != null)
					mGLView.GetGameMan().nativeBatteryAlert();
		}
	};

	/**
	 * Sends the same native alert as a low-battery broadcast.
	 */
	public void onLowMemory(){
		if (mGLView.GetGameMan() != null){
			mGLView.GetGameMan().nativeBatteryAlert();
		}

		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBatteryLowReceiver);
	
		// Native pause and the GL view, sound and Facebook pauses run only after DoInitialize has
		// finished.
		if (IsInitialized()) {
			if (mGoogleApiClient != null) {
				mGoogleApiClient.isConnected();
			}
			nativeOnPause();
			if (mGLView != null)	{
				mGLView.onPause();
                mGLView.GetSoundMan().Pause();
				mGLView.GetFacebookMan().onPause(this);
            }
		}
	}

	protected void onResume() {
		super.onResume();
		
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(Intent.ACTION_BATTERY_LOW);
		registerReceiver(mBatteryLowReceiver, ifilter);

		AppEventsLogger.activateApp(this);
		
		// Play availability and GPS state are re-read on every resume, so enabling GPS from the
		// settings screen opened by CheckGPSActive's dialog is noticed when the user returns.
		if (IsInitialized() ) {

			CheckGooglePlay();

			if (mGoogleApiClient != null) {
				mGoogleApiClient.isConnected();
			}
			
			nativeOnResume();
			
			if (mGLView != null) {
                mGLView.onResume();
                if(mGLView.GetSoundMan() != null)
                    mGLView.GetSoundMan().Resume();
            }
			if (m_isLocationPermitted) // Let's check whether the GPS is working
										// now
				CheckGPSActive();
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration c)
    {
        super.onConfigurationChanged(c);
    }


	/**
	 * Only the GPS provider counts, not network location. When it is off, the flag drops to false
	 * and a dialog offers the location settings screen; the flag becomes true only on a later call
	 * once the provider is enabled.
	 */
	public void CheckGPSActive() {
		LocationManager manager = (LocationManager) instanceOf
				.getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			bGPSActive = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(instanceOf);
			builder.setTitle("GPS Not Found");
			builder.setMessage("Would you like to enable GPS?");
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {

						public void onClick(
								final DialogInterface dialogInterface,
								final int i) {

							instanceOf
									.startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					});
			builder.setNegativeButton("No", null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			bGPSActive = true;
		}
	}
	
	// Handle purchase of a non-consumable item
	public IabHelper.OnIabPurchaseFinishedListener mNonConsumableListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failed result or payload mismatch is logged but does not stop the method; the outcome
		// is decided only by result.isSuccess. Success records the purchase in m_CurrentInventory,
		// which must already hold a queried inventory, and reports the SKU. Failure reports the
		// SKU, or UNKNOWN when no purchase or no SKU came back.
		public void onIabPurchaseFinished(IabResult result, Purchase info) {

			
			if (m_BillingHelper == null) return;

			if (result.isFailure()) {
				String sErrorMessage = "Error purchasing" + result.getMessage();
				Log.e("Billing", sErrorMessage);
			}

			if (!verifyDeveloperPayload(info)) {
				Log.e("Billing", "Incorrect payload");
			}

			if (result.isSuccess()) {
				m_CurrentInventory.addPurchase(info);
				EventNonConsumablePurchased(info.getSku());
			} else {
				if (info == null || info.getSku() == null)
					EventNonConsumablePurchaseFailed("UNKNOWN");
				else
					EventNonConsumablePurchaseFailed(info.getSku());
			}

		}
	};

	// Handle purchase of a consumable item
	public IabHelper.OnIabPurchaseFinishedListener mConsumableListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Follows the same flow as mNonConsumableListener but reports through the consumable
		// events. A purchase recorded here stays in the inventory until ConsumeItem leads to
		// onConsumeFinished erasing it.
		public void onIabPurchaseFinished(IabResult result, Purchase info) {

			if (m_BillingHelper == null){
				//not ready yet
				return;
            }

			if (result.isFailure()) {
				String sErrorMessage = "Error purchasing" + result.getMessage();
				Log.e("Billing", sErrorMessage);
			}

			if (!verifyDeveloperPayload(info)) {
				Log.e("Billing", "Incorrect payload");
			}

			if (result.isSuccess()) {
				m_CurrentInventory.addPurchase(info);
				EventConsumablePurchased(info.getSku());
			} else {
				if (info == null || info.getSku() == null)
					EventConsumablePurchaseFailed("UNKNOWN");
				else
					EventConsumablePurchaseFailed(info.getSku());
			}
		}
	};

	@Override
	public void onConnectionSuspended(int cause) {

	}

	// /////////////////
	// Purchasing code
	// /////////////////////////

	// Billing Purchase functions
	// Purchasing a consumable item
	private void InternalPurchaseConsumable(String sku) {
		// The request is dropped without any event when billing is not set up or another IabHelper
		// operation is still running.
		if (m_BillingHelper == null || m_BillingHelper.mAsyncInProgress)
			return;

		// Launch Purchase Flow
		m_BillingHelper.launchPurchaseFlow(instanceOf, sku, IabHelper.ITEM_TYPE_INAPP,
				PURCHASE_CONSUMABLE, mConsumableListener, dPayload);
	}

	// Purchasing a non-consumable item
	private void InternalPurchaseNonConsumable(String sku) {
		// Same guard as the consumable path; only the request code and the listener that receives
		// the result differ.
		if (m_BillingHelper == null || m_BillingHelper.mAsyncInProgress)
			return;


		// Launch Purchase Flow
		m_BillingHelper.launchPurchaseFlow(instanceOf, sku, IabHelper.ITEM_TYPE_INAPP,
				PURCHASE_NONCONSUMABLE, mNonConsumableListener, dPayload);
	}

	// Inventory enquiry

	public void InternalQueryAllItems() {
		// Reports each owned SKU through EventItemOwned in inventory order, and nothing for an
		// empty inventory. m_CurrentInventory must already be set by a successful query.
		if (m_BillingHelper == null)
			return;


		List<String> ownedSKU = m_CurrentInventory.getAllOwnedSkus();
		// Query each owned item

		for (int i = 0; i < ownedSKU.size(); i++) {
			EventItemOwned(ownedSKU.get(i));
		}
	}

	/**
	 * Answers with exactly one event, owned or not owned, from the cached inventory rather than a
	 * fresh query.
	 */
	private void InternalQueryItem(String iSKU) {
		if (m_BillingHelper == null)
			return;


		if (m_CurrentInventory.hasPurchase(iSKU))
			EventItemOwned(iSKU);
		else
			EventItemNotOwned(iSKU);
	}

	// Consume an owned item
	private void InternalConsumeItem(String iSKU) {
		// Consumes only a SKU present in the cached inventory; an unknown SKU gets no event at
		// all. The result returns in onConsumeFinished.
		if (m_BillingHelper == null)
			return;

		Purchase pPurchase = m_CurrentInventory.getPurchase(iSKU);

		if(pPurchase != null)
			m_BillingHelper.consumeAsync(pPurchase, instanceOf);
	}

    /**
     * True once an inventory query has succeeded. It is reset to false whenever a new query
     * starts, so status checks report not-ready until that query completes.
     */
    public boolean m_bBillingFinishedQuery = false;
    private boolean m_bBillingCallbackSet = false;
    /**
     * Null until the first successful query; each later success replaces it whole, and purchases
     * and consumptions edit it locally.
     */
    private Inventory m_CurrentInventory = null;

    // Refresh inventory list
	private void InternalRefreshInventory() {
		// The old inventory stays in use until the new query succeeds; a failed query leaves the
		// old inventory together with a false flag.
		if (m_BillingHelper == null)
			return;

        m_bBillingFinishedQuery = false;
        m_BillingHelper.queryInventoryAsync(this);

	}
	
	/**
	 * Replies through EventBillingStatus with the current flag; without a billing helper no reply
	 * is sent.
	 */
	private void InternalStatusCheck() {
		if (m_BillingHelper == null)
			return;

		EventBillingStatus(m_bBillingFinishedQuery);
	}

	public void InternalSetupInAppBilling() {
		Log.i("Setup", "Creating InAppBilling");
		// setup in app billing
		String base64EncodedPublicKey = publicKeyPart4 + publicKeyPart5
				+ publicKeyPart2 + publicKeyPart1
				+ publicKeyPart3;
		// startSetup reports back asynchronously in onIabSetupFinished, which starts the first
		// inventory query.
		m_BillingHelper = new IabHelper(instanceOf, base64EncodedPublicKey);
		
		m_BillingHelper.startSetup(instanceOf);

	}

	// Helpers that post billing requests to the billing handler
	synchronized static public void CallbackSet()
	{
		// Each static helper below only posts a message to billingMessageHandler, so the billing
		// work runs later on that handler's thread in posting order. SKU arguments travel in the
		// message Bundle under BILL_ITEMSKU.
		Message m = Message.obtain();
		m.what = BIL_CALLBACKSET;
		billingMessageHandler.sendMessage(m);		
	}

    synchronized static public void IsBillingReady()
    {
        Message m = Message.obtain();
        m.what = BIL_STATUS_CHECK;
        billingMessageHandler.sendMessage(m);
    }

    synchronized static public void PurchaseConsumableItem(String sSKU) {
		Message m = Message.obtain();
		m.what = BIL_PURCHASE_CONSUMABLE;
		Bundle b = new Bundle();
		b.putString(BILL_ITEMSKU, sSKU);
		m.setData(b);
		billingMessageHandler.sendMessage(m);
	}

	synchronized static public void PurchaseNonConsumableItem(String sSKU) {
		Message m = Message.obtain();
		m.what = BIL_PURCHASE_NONCONSUMABLE;
		Bundle b = new Bundle();
		b.putString(BILL_ITEMSKU, sSKU);
		m.setData(b);
		billingMessageHandler.sendMessage(m);
	}

	synchronized static public void QueryAllOwnedItems() {
		Message m = Message.obtain();
		m.what = BIL_QUERY_ALL;
		billingMessageHandler.sendMessage(m);
	}

	synchronized static public void QueryIfOwned(String iSKU) {
		Message m = Message.obtain();
		m.what = BIL_QUERY_ITEM;

		Bundle b = new Bundle();
		b.putString(BILL_ITEMSKU, iSKU);
		m.setData(b);
		billingMessageHandler.sendMessage(m);
	}
	
	synchronized static public void ConsumeItem(String iSKU) {
		Message m = Message.obtain();
		m.what = BIL_CONSUME_ITEM;
		
		Bundle b = new Bundle();
		b.putString(BILL_ITEMSKU, iSKU);
		m.setData(b);
		billingMessageHandler.sendMessage(m);
	}

	synchronized static public void RefreshInventory() {
		Message m = Message.obtain();
		m.what = BIL_REFRESH_INV;
		billingMessageHandler.sendMessage(m);
	}

	synchronized static public void SetupInAppBilling() {
		Message m = Message.obtain();
		m.what = BIL_SETUP_INAPP;
		billingMessageHandler.sendMessage(m);
	}

	// Native billing functions
	private synchronized native void EventConsumablePurchased(String sSKU);

	/**
	 * Native callbacks that report billing outcomes, each with the SKU involved.
	 */
	private synchronized native void EventNonConsumablePurchased(String sSKU);

	private synchronized native void EventConsumablePurchaseFailed(String sSKU);

	private synchronized native void EventNonConsumablePurchaseFailed(
			String sSKU);

	private synchronized native void EventItemOwned(String iSKU);

	private synchronized native void EventItemNotOwned(String iSKU);

    private synchronized native void EventItemConsumed(String iSKU);

    private synchronized native void EventItemConsumeFailed(String iSKU);

	private synchronized native void EventBillingStatus(boolean bIsFinished);


	/**
	 * Message codes dispatched by billingMessageHandler; each must stay distinct, and the handler
	 * only logs a code it does not know.
	 */
	public static final int BIL_CALLBACKSET = 1;

	final static int BIL_PURCHASE_CONSUMABLE = 2;
	final static int BIL_PURCHASE_NONCONSUMABLE = 3;

	final static int BIL_QUERY_ALL = 4;
	final static int BIL_QUERY_ITEM = 5;
	final static int BIL_CONSUME_ITEM = 6;
	final static int BIL_REFRESH_INV = 7;
	final static int BIL_STATUS_CHECK = 8;

	final static int BIL_SETUP_INAPP = 9;

	final static String BILL_ITEMSKU = "itemsku";

	
	/**
	 * Routes each code to the matching Internal method on instanceOf. For the SKU cases the string
	 * is read from the message Bundle, so a message posted without it yields a null SKU.
	 */
	public static Handler billingMessageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = msg.getData();
			String sSKU = "";
			switch (msg.what)
			{
                case BIL_SETUP_INAPP:
				{
					instanceOf.InternalSetupInAppBilling();
				}
                    break;

				case BIL_PURCHASE_CONSUMABLE:
					sSKU = b.getString(BILL_ITEMSKU);
					instanceOf.InternalPurchaseConsumable(sSKU);
					break;
				case BIL_PURCHASE_NONCONSUMABLE:
					sSKU = b.getString(BILL_ITEMSKU);
					instanceOf.InternalPurchaseNonConsumable(sSKU);
					break;

				case BIL_QUERY_ALL:
					instanceOf.InternalQueryAllItems();
					break;
				case BIL_QUERY_ITEM:
					sSKU = b.getString(BILL_ITEMSKU);
					instanceOf.InternalQueryItem(sSKU);
					break;
				case BIL_CONSUME_ITEM:
					sSKU = b.getString(BILL_ITEMSKU);
					instanceOf.InternalConsumeItem(sSKU);
					break;
				case BIL_REFRESH_INV:
					instanceOf.InternalRefreshInventory();
                    break;
                case BIL_STATUS_CHECK:
                    instanceOf.InternalStatusCheck();
                    break;

                case BIL_CALLBACKSET:
                    instanceOf.m_bBillingCallbackSet = true;
                    break;

                default:
                {
                    Log.e("BILL", "Message not handled");
                }
            }
		}
	};
	// --------------------------------------


	// Inventory
    @Override
	public void onIabSetupFinished(IabResult result) {
		// Only an UNAVAILABLE response stops here; any other failure is logged and still falls
		// through to the inventory query.
		if (!result.isSuccess()) {
			Log.e("BILLING", "Error setting up the billing: " + result.getMessage());

			// Occurs if billing version API is lower than 3, so you won't be
			// able to use Billing

			if (result.getResponse() == IabHelper.UNAVAILABLE){
				return;
            }

		}

		// Query Inventory
		if (m_BillingHelper != null) {
			Log.d("BILLING", "Setup Succesful");
            // Cleared before the query so that status checks report not-ready until
            // onQueryInventoryFinished succeeds.
            m_bBillingFinishedQuery = false;
			m_BillingHelper.queryInventoryAsync(instanceOf);
		}
	}

	/**
	 * A failed query is only logged and leaves the previous inventory and flag in place. A
	 * successful one replaces the inventory, sets the flag and pushes EventBillingStatus(true)
	 * without waiting for a status request.
	 */
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		  // Is it a failure?
		  Log.d("Billing", "Query inventory finished.");
		  
		  if (m_BillingHelper == null) 
			  return;
		  
          if (result.isFailure()) {
        	  String sError = "Failed to query inventory: " + result.getMessage();
        	  Log.e("Billing", sError );
          }
          else {
      	   Log.d("Billing", "Query inventory was successful.");

      	   m_CurrentInventory = inventory;
      	   m_bBillingFinishedQuery = true;

      	   EventBillingStatus(m_bBillingFinishedQuery);
          } 
	  
    }
	
    /**
     * Returns true for every purchase, so the payload checks in both purchase listeners never log.
     */
    boolean verifyDeveloperPayload(Purchase purchase) {
        // To prevent tampering with the payload associated with a purchase, generate a string
        // from a secure source, based on the user's account information or other secure
        // information that is invariant for the user, and before initiating the purchase associate
        // the purchase with the generated string and pass the string to IabHelper:launchPurchaseFlow.
        // The same string should be retrieved from the purchase object when authenticating
        // a purchase on a trusted server.
        return true;
    }

    // Callback to handle consume item
    @Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
        // On success the SKU is removed from the cached inventory, so later queries report it as
        // not owned, and then EventItemConsumed fires. On failure the inventory is left unchanged.
        String iSKU = purchase.getSku();
        if (result.isSuccess())
        {
            m_CurrentInventory.erasePurchase(purchase.getSku());
            EventItemConsumed(iSKU);
        }
        else
			EventItemConsumeFailed(iSKU);

	}
	
	/**
	 * Called from onCreate with this activity and its saved state.
	 */
	private native void InitializeGPG(Activity main,Bundle savedInstanceState);
}
