/*
 * Android implementation of the platform services: app naming, persisted key/value storage, online
 * state, connection type, a one-shot location callback, main-thread posting and Base64. The
 * constructor works out the names once and registers a connectivity receiver. When asked, it also
 * seeds a location from the last known GPS or network fix, or subscribes to the passive provider.
 * A location can arrive before or after a callback is registered; both paths end in
 * fireLocationCallback, which hands one fix to each registered listener. shutdown unregisters the
 * receiver and any location subscription still active.
 */
package com.ixmefen.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class AndroidServices extends Services {

    private static final String PREFS_NAME = "CelebrusPrefsFile";

    private final String appName;
    private final String appTitle;
    private final String referrer;
    private final SharedPreferences sharedPreferences;
    private final OnlineDetectorService onlineDetectorService;
    private final ConnectivityManager connectivityManager;
    /**
     * Holds a listener waiting for a fix; it is cleared atomically as it fires, so each registered
     * listener is called at most once.
     */
    private final AtomicReference<GpsLocationListener> oneTimeGpsLocationListenerRef = new AtomicReference<GpsLocationListener>();
    private final AtomicReference<Location> locationRef = new AtomicReference<Location>();
    /**
     * Non-null only while subscribed to the passive provider. Taking it with getAndSet(null) means
     * removeUpdates runs once across setLocation and shutdown.
     */
    private final AtomicReference<LocationManager> locationManagerRef = new AtomicReference<LocationManager>();
    private final LocationListenerImpl locationListenerImpl;

    AndroidServices(Activity activity, Context context, boolean isUsesGpsLocationService, String appName) {
    	
    	// Either activity or context must be non-null; when an activity is given, its application
    	// context is used.
    	Context applicationContext = activity == null ? context : activity.getApplicationContext();
    	

        this.appTitle = getAppTitle(applicationContext);
        this.referrer = activity == null ? null : getAppReferrer(activity);
        this.appName  = appName == null ? (activity == null ? "app://" + appTitle + ".app" : getAppName(activity)) : getAppName(appName);
        this.onlineDetectorService = new OnlineDetectorService(applicationContext);
        this.sharedPreferences = applicationContext.getSharedPreferences(PREFS_NAME, 0);
        this.connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.locationListenerImpl = new LocationListenerImpl();

		if (isUsesGpsLocationService) {
			try {
				LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
				Location lastKnownLocation = null;
		
				// Prefers a cached GPS fix, then a cached network fix; neither of these starts a
				// new request.
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				
				// Check if we have location services through network provider
				if (lastKnownLocation == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				
				// Check if passive provider is available
				if (lastKnownLocation == null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {				
					// Only when no cached fix exists, this subscribes to the passive provider for
					// updates at most every 60000 ms and 500 m. Storing the manager marks the
					// subscription as active so the first fix can cancel it. If the passive
					// provider is disabled too, no location is ever set.
					locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000, 500, locationListenerImpl);
					locationManagerRef.set(locationManager);				
				} else if (lastKnownLocation != null) {
					locationListenerImpl.onLocationChanged(lastKnownLocation);
				}
			} catch(SecurityException e) {
				// Thrown when location permission is missing; the remaining services still work
				// without a location.
				AndroidCSA.getLogger().logException(e);
			}			
		}
    }
    

    
    private static String getAppName(Activity activity) {
		String pageUrl = null;
		final ComponentName componentName = activity
				.getComponentName();
		String className = componentName.getClassName();
		if (className != null) {
			int pos = className.lastIndexOf(".");
			if (pos > -1) {
				className = className.substring(pos + 1);
			}
			pageUrl = "app://" + className + ".app";
		} else {
			pageUrl = "";
		}
		return pageUrl;
	}
    


    /**
     * If the String is not null and does not start with "app://" or does not
     * end with ".app" this method tags the string and returns the tagged String.
     */
    protected static String getAppName(final String unEscapedName) {
    	if (unEscapedName == null) {
    		return null;
    	} else {
			final StringBuilder retString = new StringBuilder();
			if (!unEscapedName.startsWith("app://")) {
				retString.append("app://");
			}
    		retString.append(unEscapedName);
			if (retString.toString().toLowerCase().endsWith(".app")) {
				retString.replace(retString.length() - 4, retString
						.length(), ".app");
			} else {
				retString.append(".app");
			}
			return retString.toString();
    	}
	}

    
    
    private static String getAppTitle(Context context) {
		Resources appRsrc = context.getResources();
		// Looks up the string resource named app_name in the host package at runtime;
		// concatenating with the empty string turns the CharSequence into a String.
		int appNameId = appRsrc.getIdentifier("app_name", "string", context.getPackageName());
		CharSequence textVal = appRsrc.getText(appNameId);
		return "" + textVal;
    }


	private static String getAppReferrer(Activity activity) {
		Intent intent = activity.getIntent();
		// The referrer is set only when the launching intent carries EXTRA_REFERRER_NAME;
		// otherwise it is null.
		return intent == null ? null : intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
	}
	
	@Override
	String getAppName() {
		return appName;
	}
	
	@Override
	String getAppTitle() {
		return appTitle;
	}
	
	@Override
	String getReferrer() {
		return referrer;
	}
	
	@Override
	boolean isOnline() {
		return onlineDetectorService.isOnline();
	}

	@Override
	String getPersistedValue0(String key) {
		// Returns null for a key that was never stored or has been removed.
		return sharedPreferences.getString(key, null);
	}

	@Override
	void putPersistedValue(String key, String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// A null value deletes the key instead of storing null; commit writes synchronously before
		// returning.
		if (value != null) {
			editor.putString(key, value).commit();
		} else {
			editor.remove(key).commit();
		}
	}

	private class OnlineDetectorService extends BroadcastReceiver {
		
		/**
		 * Held weakly so the receiver does not keep the context alive; shutdown skips
		 * unregistering if the context has been collected.
		 */
		private final WeakReference<Context> contextRef;
		/**
		 * Starts false and stays false until the first connectivity broadcast arrives.
		 */
		private final AtomicBoolean isOnlineRef = new AtomicBoolean(false);
		private final AtomicReference<ConnectivityListener> connectivityListenerRef = new AtomicReference<ConnectivityListener>();

		private OnlineDetectorService(Context context) {
			this.contextRef = new WeakReference<Context>(context);
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		
		private void shutdown() {
			Context context = contextRef.get();
			if (context != null) {
				context.unregisterReceiver(this);
			}
		}

		boolean isOnline() {
			return isOnlineRef.get();
		}


		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			// No active network counts as offline; otherwise the state follows isConnected.
			if (ni == null) {
				isOnlineRef.set(false);
			} else {
				isOnlineRef.set(ni.isConnected());			    
			}

			// The listener, if any, is told the state after every broadcast, even when the state
			// has not changed.
			ConnectivityListener connectivityListener = connectivityListenerRef.get();
			if (connectivityListener != null) {
				connectivityListener.connectivityStatus(isOnlineRef.get());
			}
		}
	}

	@Override
	String getConnectionType() {
		// Returns the platform type name of the active network, such as WIFI or MOBILE, or OFFLINE
		// when there is none.
		if (connectivityManager.getActiveNetworkInfo() != null) {
			return connectivityManager.getActiveNetworkInfo().getTypeName();
		} else {
			return "OFFLINE";
		}
	}

	@Override
	void setOneTimeLocationCallback(GpsLocationListener gpsLocationListener) {
		// The listener is stored before firing so that a fix already held is delivered at once;
		// otherwise it waits for setLocation.
		oneTimeGpsLocationListenerRef.set(gpsLocationListener);
		fireLocationCallback();
	}
	
	private void fireLocationCallback() {
		Location location = locationRef.get();
		if (location == null) {
			return; // there is no location as yet
		}
		GpsLocationListener gpsLocationListener = oneTimeGpsLocationListenerRef.get();
		if (gpsLocationListener == null) {
			return;
		}
		// Clear the callback first; a thread that lost the race leaves the call to the winner
		if (!oneTimeGpsLocationListenerRef.compareAndSet(gpsLocationListener, null)) {
			return;
		}
		// Fire the callback
		gpsLocationListener.location(location.getLatitude(), location.getLongitude());
	}

	@Override
	void shutdown() {
		// Clear resources
		onlineDetectorService.shutdown();
		LocationManager locationService = locationManagerRef.getAndSet(null);
		if (locationService != null) {
			locationService.removeUpdates(locationListenerImpl);						
		}		
	}
	
	private void setLocation(Location location) {
		// onProviderEnabled can pass a null last-known location; it is ignored and the
		// subscription stays active.
		if (location == null) {
			return;
		}
		locationRef.set(location);
		// The first fix ends the passive subscription, so the service keeps a single location
		// rather than tracking movement.
		LocationManager locationService = locationManagerRef.getAndSet(null);
		if (locationService != null) {
			locationService.removeUpdates(locationListenerImpl);						
		}
		fireLocationCallback();
	}
	
	private class LocationListenerImpl implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			setLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Does not matter if we loose any provider as we only register interest with 
			// passive provider.
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Acts only while the passive subscription is still active; after the first fix or
			// shutdown, locationManagerRef is null.
			LocationManager locationManager = locationManagerRef.get();
			if (locationManager != null) {
				Location location = locationManager.getLastKnownLocation(provider);
				setLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// We are interested in only passive listener which should always work
		}
		
	}

	@Override
	void setConnectivityChangeCallback(
			ConnectivityListener connectivityListener) {
		// Stored on the receiver so that the next connectivity broadcast reports to it; passing
		// null removes the listener.
		onlineDetectorService.connectivityListenerRef.set(connectivityListener);		
	}

	@Override
	void runOnUiThread(Runnable runnable) {
		// Always posts, even when called on the main thread, so the runnable runs later rather
		// than inline.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(runnable);		
	}


    @Override
	public String base64Encode(String value) {
    	// Base64.DEFAULT pads and breaks lines every 76 characters, ending with a newline.
    	// URL_SAFE alone uses - and _ but still wraps, so the URL-safe encoder adds NO_WRAP and
    	// NO_PADDING.
    	return Base64.encodeToString(Utils.getUtf8Bytes(value), Base64.DEFAULT);
	}

    @Override
	public String base64Decode(String value) {
    	return Utils.getStringFromUtf8Bytes(Base64.decode(value, Base64.DEFAULT));
	}

    @Override
	public String base64EncodeUrlSafe(String value) {
    	// The output is a single line using - and _ with no trailing = padding.
    	return Base64.encodeToString(Utils.getUtf8Bytes(value), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

    @Override
	public String base64DecodeUrlSafe(String value) {
    	// URL_SAFE maps - and _ back before Utils turns the decoded bytes into a string as UTF-8.
    	return Utils.getStringFromUtf8Bytes(Base64.decode(value, Base64.URL_SAFE));
	}

	
}
