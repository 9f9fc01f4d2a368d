package com.tormeto.android.classes;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.tormeto.android.R;

/**
 * Keeps the latest known location and registers itself as listener on the location service. Every
 * fix is also passed to Utils.updatePosition.
 */
public class GPSTracker extends Service implements LocationListener {

    private static final String TAG = "GPSTracker";

	private final Context mContext;
    
    private boolean mFastLocation = false;

	// flag for GPS status
	boolean isGPSEnabled = false;

	// flag for network status
	boolean isNetworkEnabled = false;

	Location location = null;
	
	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5000; // 5 km

	// The minimum time between updates in milliseconds	
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 10; // 10 minutes

	// Declaring a Location Manager
	protected LocationManager locationManager;

	// Declaring a Location Manager
	protected LocationManager gpsLocationManager;

	/**
	 * Reads the fast-location flag before the first getLocation call, because getLocation picks
	 * its update thresholds from it.
	 */
	public GPSTracker(Context context) {
		this.mContext = context;
		
		mFastLocation = mContext.getResources().getBoolean(R.bool.bue_fo_app);
		if(mFastLocation){
			Log.w(TAG, "GPSTracker using fast location");
		}else{
			Log.w(TAG, "getLocation not using fast location");
		}

		getLocation();
	}

	public Location getLocation() {
		
		long min_distance_change_for_updates = MIN_DISTANCE_CHANGE_FOR_UPDATES;
		long min_time_bw_updates =MIN_TIME_BW_UPDATES ;
		
		// Fast location tightens both thresholds: 1000 m and 1000 * 60 = 60,000 ms (1 minute),
		// instead of 5000 m and 600,000 ms (10 minutes).
		if(mFastLocation){
			min_distance_change_for_updates = 1000;
			min_time_bw_updates = 1000 * 60;
		}
		
		try {
			
			
			locationManager = (LocationManager) mContext
					.getSystemService(LOCATION_SERVICE);

	        // Declaring a Location Manager
	        gpsLocationManager = (LocationManager) mContext
					.getSystemService(LOCATION_SERVICE);
			
			isGPSEnabled = gpsLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// requestLocationUpdates with networklocation
			
			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						min_time_bw_updates,
						min_distance_change_for_updates, this);
				Log.d(TAG, "Network loc enabled");
				location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			

			// get location if gps is enabled and if networkprovider is off or we use fast location
			if (isGPSEnabled) {
				 // GPS is registered only in fast mode or when the network provider is off. Its
				 // last fix then replaces the network one, even when it is null.
				 if(mFastLocation || !isNetworkEnabled){
					gpsLocationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							min_time_bw_updates,
							min_distance_change_for_updates, this);
					Log.d(TAG, "GPS loc enabled");
					location = gpsLocationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}

			
			// if location still null use criteria to get the best location provider
			 if(location == null){
                 // Used when no provider gave a cached fix: the last known location of the best
                 // enabled provider. That may still be null.
                 Criteria crta = new Criteria();
                 crta.setAccuracy(Criteria.ACCURACY_FINE);
                 crta.setAltitudeRequired(false);
                 crta.setBearingRequired(false);
                 crta.setCostAllowed(true);
                 crta.setPowerRequirement(Criteria.POWER_LOW);

                 String provider = locationManager.getBestProvider(crta, true);
                 location = locationManager.getLastKnownLocation(provider);
			 }

		} catch (Exception e) {
			// Any exception is only printed, and location keeps whatever value it had before.
			e.printStackTrace();
		}
		
		// Runs even after a failure, so each call pushes the current, possibly null, location.
		Utils.updatePosition(mContext, this);
		
		return location;
	}
	
	/**
	 * Stops location updates from both location managers
	 */
	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(GPSTracker.this);
		}
		if (gpsLocationManager != null) {
			gpsLocationManager.removeUpdates(GPSTracker.this);
		}
	}
	
	/**
	 * Requests location updates again
	 */
	public void resumeUsingGPS() {
		// Registers the listeners again with the current thresholds and refreshes the cached fix.
		getLocation();
	}

	/**
	 * Function to get latitude
	 * */
	public double getLatitude() {
		// NaN when there is no fix. Callers must test it with Double.isNaN, because NaN never
		// equals itself.
		return location != null ? location.getLatitude() : Double.NaN;
	}

	/**
	 * Function to get longitude
	 * */
	public double getLongitude() {
		return location != null ? location.getLongitude() : Double.NaN;
	}

	/**
	 * Function to get time a location was updated
	 */
	public long getTimestamp() {
		
		// -1 means either no fix or a fix time later than the device clock.
		if (location != null) {
			final long timestamp = location.getTime();
			
			if (timestamp > System.currentTimeMillis()) {
				return -1;
			}
			
			return timestamp;
		}
		return -1;
	}

	/**
	 * Function to show settings alert dialog On pressing Settings button will
	 * lauch Settings Options
	 * */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

		// Setting Dialog Title
		alertDialog.setTitle(mContext.getResources().getString(R.string.dialog_title_gps));

		// Setting Dialog Message
		alertDialog.setMessage(mContext.getResources().getString(R.string.dialog_message_gps));

		// On pressing Settings button
		alertDialog.setPositiveButton(mContext.getResources().getString(R.string.dialog_but_pos_quit_gps),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
					}
				});

		// On pressing cancel button
		alertDialog.setNegativeButton(mContext.getResources().getString(R.string.dialog_but_neg_quit_gps),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG, "onLocationChanged("+location+")");
		// Replaces the cached fix and forwards it right away.
		this.location = location;
		Utils.updatePosition(mContext, this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.w(TAG, "onProviderEnabled("+provider+")");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i(TAG, "onStatusChanged("+provider+", "+status+", "+extras+")");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported.
		return null;
	}
	
}
