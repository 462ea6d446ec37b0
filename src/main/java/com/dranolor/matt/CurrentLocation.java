package com.dranolor.matt;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks the enabled providers for one fix. The first fix reported wins; if none arrives within the
 * timeout, the last known fix is used instead.
 */
public class CurrentLocation {
	
	
	/**
	 * The provider tag is GPS_PROVIDER, "gsm", "lastknown_gps" or "lastknown_gsm". When nothing is
	 * found, both location and tag are null.
	 */
	public static abstract class LocationResult{
		public abstract void gotLocation(Location location, String provider);
	}
	
	static final String TAG = CurrentLocation.class.getSimpleName();

	Timer timer;
	GetLastLocation lastLocationTask;
	LocationManager lm;
	LocationResult locationResult;
	
	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	
	/**
	 * Returns false when neither provider is enabled; then no listener is registered and no
	 * callback follows. Otherwise it returns true and the result arrives later.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		
		Log.d(TAG, "start get location");
		
		locationResult = result;
		
		// The manager is fetched once and reused on later calls.
		if(lm == null){
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		Log.d(TAG, "gps enable = " + gpsEnabled + " network enable " + networkEnabled);
		
		// if neither gps nor network is enabled, cancel method
		if(!gpsEnabled && !networkEnabled){
			Log.d(TAG, "cancel get location, because not have enabled providers");
			return false;
		} else {
			if(gpsEnabled){
				Log.d(TAG, "well, gps enabled, start request position");
				// Zero time and distance mean the first available update is delivered, and that
				// update ends the request.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			}
			if(networkEnabled){
				Log.d(TAG, "well, network enabled, start request position");
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			}
			// wait 20 sec, after this time return last known location or null
			// if provider return location return in another methods
			int timeout = 20000;
			Log.d(TAG, "start timer, after " + timeout + " ms, if we not request location we return last know or undefined");
			timer=new Timer();
			timer.schedule(lastLocationTask = new GetLastLocation(), timeout);
			
			return true;
		}
	}

	LocationListener locationListenerGps = new LocationListener(){
		public void onLocationChanged(Location location) {
			// this method worked only if we get location
			// call this method means success and now we have position
			// cancel timer
			// call result method
			// and remove both listeners
			
			Log.d(TAG, "cool, we located gps postion, call callback and remove requests and timer");
			
			// Cancelling first keeps the fallback task from calling back a second time after this
			// success; a fallback that has already begun calls back instead of this fix.
			if(!lastLocationTask.cancel())
				return;
			timer.cancel();
			
			locationResult.gotLocation(location, LocationManager.GPS_PROVIDER);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};

	LocationListener locationListenerNetwork = new LocationListener(){
		public void onLocationChanged(Location location) {
			// this method worked only if we get location
			// call this method means success and now we have position
			// cancel timer
			// call result method
			// and remove both listeners
			
			Log.d(TAG, "cool, we located network postion, call callback and remove requests and timer");
			
			if(!lastLocationTask.cancel())
				return;
			timer.cancel();
			
			locationResult.gotLocation(location, "gsm");
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};
	
	class GetLastLocation extends TimerTask {
		public void run() {
			Log.d(TAG, "unfortunately, but time over, cancel request and try get last know location");
			// Listeners are removed before reading the last known fixes, so no live fix can follow
			// the fallback result.
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
			Location net_loc=null, gps_loc=null;
			// Only providers enabled when the request started are queried.
			if(gpsEnabled){
				gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if(networkEnabled){
				net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			if(gps_loc!=null && net_loc!=null){
				Log.d(TAG, "get both last location, but...");
				//if there are both values use the latest one
				if(gps_loc.getTime()>net_loc.getTime()){
					Log.d(TAG, "..gps lastest");
					locationResult.gotLocation(gps_loc, "lastknown_gps");
				} else{
					Log.d(TAG, "..network lastest");
					locationResult.gotLocation(net_loc, "lastknown_gsm");
				}
			} else if(gps_loc!=null){
				Log.d(TAG, "get only gps last location");
				locationResult.gotLocation(gps_loc, "lastknown_gps");
			} else if(net_loc!=null){
				Log.d(TAG, "get only network last location");
				locationResult.gotLocation(net_loc, "lastknown_gsm");
			} else {
				Log.d(TAG, "get nothing :(");
				locationResult.gotLocation(null, null);
			}
		}
	}
}
