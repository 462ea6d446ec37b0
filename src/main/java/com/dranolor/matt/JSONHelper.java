/*
 * Static helpers that build JSON objects describing the device and its location, and that pull
 * single string values out of JSON text. Each method catches JSONException itself and prints the
 * stack trace. After that, getDeviceInfo returns whatever fields it already set, and the other
 * methods return null. sendLocation also reverse-geocodes the position through Android's Geocoder
 * and, in development builds, echoes the main fields to MainActivity's debug frame.
 */
package com.dranolor.matt;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	static final String TAG = JSONHelper.class.getSimpleName();
	
	static JSONObject getDeviceInfo(Activity ctx){
		JSONObject jObject = new JSONObject();
		PackageInfo pInfo=null;
		try {
			try {
				// A missing package only leaves out the version field, and the remaining fields
				// are still filled.
				pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if(pInfo!=null)
				jObject.put("version", pInfo.versionCode);
			jObject.put("model", Build.MANUFACTURER + "-" + Build.MODEL);
			
			DisplayMetrics metrics = new DisplayMetrics();
			ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// Height comes first, so a 1080 by 1920 portrait screen yields "1920x1080".
			jObject.put("resolution", metrics.heightPixels + "x" + metrics.widthPixels);
			
			// Epoch milliseconds are sent as a string, not a number.
			jObject.put("localTime", "" + System.currentTimeMillis());
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObject;
	}
	
	/**
	 * Returns the named top-level value as a string, or null if the text isn't valid JSON or the
	 * key is absent.
	 */
	static String getString(String stringWithObject, String name){
		String key = null;
		try {
			JSONObject jObject = new JSONObject(stringWithObject);
			key = jObject.getString(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return key;
	}
	
	static String getStringInObject(String stringWithObject, String object, String name){
		String result = null;
		try {
			JSONObject jObject = new JSONObject(stringWithObject);
			// isNull is true both for an absent key and for an explicit JSON null, so either case
			// yields null rather than an exception.
			if(!jObject.isNull(object)){
				result = jObject.getJSONObject(object).getString(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static JSONObject sendLocation(Activity activity, Location location, boolean lastknow, String provider){
		JSONObject jObject = new JSONObject();
		try {
			// With no fix, the same four core keys are still written, each holding the string
			// "undefined", and no geocoding is attempted.
			if(location!=null){
				jObject.put("latitude", location.getLatitude());
				jObject.put("longitude", location.getLongitude());
				jObject.put("provider", provider);
				jObject.put("lastknow", lastknow);
				
				Log.d(TAG, "request geocoder, for ENGLISH locale");
				
				Geocoder geo = new Geocoder(activity, Locale.ENGLISH);
				
				// get current address
				List<Address> addresses = null; 
				try {
					// Asks for at most one address. A geocoding IOException leaves addresses null,
					// so the address fields are left out while the coordinates are still sent.
					addresses = geo.getFromLocation(
							location.getLatitude(), 
							location.getLongitude(), 
							1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// if we have address fill all fields
				if(addresses!=null && addresses.size() > 0)
				{
					Log.d(TAG, "geocoder return " + addresses.size() + " address");
					
					Address address = addresses.get(0);
					
					String fullAddress = "";
					// getMaxAddressLineIndex is inclusive, hence the <=, and each line ends in a
					// newline. Two lines "A" and "B" give "A\nB\n", and an index of -1 leaves the
					// string empty.
					for(int i=0; i<=address.getMaxAddressLineIndex(); i++){
						fullAddress = fullAddress + address.getAddressLine(i) + "\n";
					}
					
					Log.d(TAG, "first address line " + fullAddress);
					
					if(fullAddress==null)
						fullAddress = "undefined";
					jObject.put("address", fullAddress);
					
					String SubAdminArea = address.getSubAdminArea();
					// Each missing address component is sent as "undefined" rather than being left
					// out.
					if(SubAdminArea==null)
						SubAdminArea = "undefined";
					jObject.put("subadminarea", SubAdminArea);
					
					String AdminArea = address.getAdminArea();
					if(AdminArea==null)
						AdminArea = "undefined";
					jObject.put("adminarea", AdminArea);
					
					String CountryCode = address.getCountryCode();
					if(CountryCode==null)
						CountryCode = "undefined";
					jObject.put("countrycode", CountryCode);
					
					String CountryName = address.getCountryName();
					if(CountryName==null)
						CountryName = "undefined";
					jObject.put("countryname", CountryName);
					
					String PostalCode = address.getPostalCode();
					if(PostalCode==null)
						PostalCode = "undefined";
					jObject.put("postalcode", PostalCode);
					
					String Locality = address.getLocality();
					if(Locality==null)
						Locality = "undefined";
					jObject.put("locality", Locality);
					
					
				}
			} else {
				jObject.put("latitude", "undefined");
				jObject.put("longitude", "undefined");
				jObject.put("lastknow", "undefined");
				jObject.put("provider", "undefined");
			}
			jObject.put("text", "systemclient geolocation");
			
			String debug = "send location<br/>";
			debug += "lat " + jObject.get("latitude") + "<br/>";
			debug += "long " + jObject.get("longitude") + "<br/>";
			debug += "provider " + jObject.get("provider") + "<br/>";
			debug += "lastknow " + jObject.get("lastknow") + "<br/>";
			
			
			// Only development builds show the HTML-formatted summary built above.
			if(MainActivity.DEVELOPMENT_BUILD)
				MainActivity.debugFrame(debug);
			
			return jObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a put or get above throws JSONException.
		return null;
	}
	
}
