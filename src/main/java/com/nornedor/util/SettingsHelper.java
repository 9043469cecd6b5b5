/*
 * Keeps subscription and logging state in static fields mirrored to one SharedPreferences file.
 * loadSettings fills the fields from storage, and until one of the load, reset or save methods
 * runs they hold Java defaults. savePurchase stores the start of a plan's current period, and
 * loadSettings treats a plan as active only while less than one period has passed since that time.
 * Logging is switched on with a timestamp and switched off by loadSettings once seven days have
 * passed.
 */
package com.nornedor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Map;

public class SettingsHelper {
	public enum Purchase {
		SUBSCRIPTION_365,
		SUBSCRIPTION_30
	}

	/**
	 * Reflects only what loadSettings or savePurchase last set in memory.
	 */
	public static boolean hasSubscription() {
		return mySubscription365 || mySubscription30;
	}

	public static boolean isLoggingEnabled() {
		return myLogging;
	}

	/**
	 * Writes only when the value changes. Turning logging on also stores the current time for the
	 * seven-day check in loadSettings; turning it off leaves the old time stored.
	 */
	public static void setLoggingEnabled(Context context, boolean enabled) {
		if(myLogging != enabled) {
			myLogging = enabled;
			SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(TAG_LOGGING, myLogging);
			if(myLogging) {
				long currentTime = new Date().getTime();
				editor.putLong(TAG_LOGGING + TAG_TIME, currentTime);
			}
			editor.commit();
		}
	}
	
	/**
	 * Clears every stored key, so a later loadSettings sees an empty file and resets again.
	 */
	public static void resetSettings(Context context) {
		myLogging = false;
		mySubscription30 = false;
		mySubscription365 = false;
		mySubscription30Payload = "";
		mySubscription365Payload = "";
		mySubscription365Date = 0;
		mySubscription30Date = 0;
		
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	public static void resetPurchaseSettings(Context context) {
		mySubscription30 = false;
		mySubscription365 = false;
		mySubscription30Payload = "";
		mySubscription365Payload = "";
		mySubscription365Date = 0;
		mySubscription30Date = 0;
		
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // At commit, clear() is applied before the put, so only the logging flag survives; the
        // stored logging time is removed.
        editor.putBoolean(TAG_LOGGING, myLogging);
        editor.commit();
	}
	
	/**
	 * Marks the plan active in memory right away. The time kept in memory and stored is rounded down
	 * to a whole number of periods after purchaseTime. For example, a 30-day plan bought 75 days ago
	 * stores purchaseTime plus 60 days.
	 */
	public static void savePurchase(Context context, Purchase purchase, String payload, long purchaseTime) {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, 0);
	      SharedPreferences.Editor editor = prefs.edit();

	      long currentTime = new Date().getTime();
	      // The stored and in-memory time is the start of the current subscription period
	      switch(purchase) {
	      case SUBSCRIPTION_30:
	    	  mySubscription30Payload = payload;
	    	  editor.putString(TAG_SUBSCRIPTION_30, payload);
	    	  mySubscription30 = true;
	    	  
	    	  // Integer division counts whole 30-day periods since purchase; 75 days elapsed gives
	    	  // 2, so 60 days are added back to purchaseTime. A purchaseTime up to one period
	    	  // ahead of the clock truncates to 0 and stores purchaseTime itself.
	    	  long subscription30Time = (currentTime - purchaseTime) / CADEX_30_MILLISECONDS * CADEX_30_MILLISECONDS;
	    	  subscription30Time += purchaseTime;
	    	  mySubscription30Date = subscription30Time;
	    	  editor.putLong(TAG_SUBSCRIPTION_30 + TAG_TIME, subscription30Time);
	    	  break;
	      case SUBSCRIPTION_365:
	    	  mySubscription365Payload = payload;
	    	  editor.putString(TAG_SUBSCRIPTION_365, payload);
	    	  mySubscription365 = true;

	    	  // Same rounding with 365-day periods; 400 days elapsed stores purchaseTime plus 365
	    	  // days.
	    	  long subscription365Time = (currentTime - purchaseTime) / CADEX_365_MILLISECONDS * CADEX_365_MILLISECONDS;
	    	  subscription365Time += purchaseTime;
	    	  mySubscription365Date = subscription365Time;
	    	  editor.putLong(TAG_SUBSCRIPTION_365 + TAG_TIME, subscription365Time);
	    	  break;
	      default:
	    	  break;
	      }
		editor.commit();
	}

	public static void loadSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, 0);

		Map<String, ?> mapOfPrefs = prefs.getAll();
		// An empty file, as on first run or after resetSettings, sets defaults, which also gives
		// the payload fields empty strings rather than null.
		if(mapOfPrefs.size() == 0) {
			resetSettings(context);
		} else {
			mySubscription365Payload = prefs.getString(TAG_SUBSCRIPTION_365, "");
			mySubscription30Payload = prefs.getString(TAG_SUBSCRIPTION_30, "");
			mySubscription365Date = prefs.getLong(TAG_SUBSCRIPTION_365 + TAG_TIME, 0);
			mySubscription30Date = prefs.getLong(TAG_SUBSCRIPTION_30 + TAG_TIME, 0);
			myLogging = prefs.getBoolean(TAG_LOGGING, false);

			long currentTime = new Date().getTime();
			// Zero means less than one full period since the stored start; a 30-day plan stored 29
			// days ago gives 0 and is active, 31 days gives 1 and is not. A missing time reads as
			// 0, so the plan is inactive.
			long dateDifference = (currentTime - mySubscription365Date) / CADEX_365_MILLISECONDS;
			mySubscription365 = dateDifference == 0;

			dateDifference = (currentTime - mySubscription30Date) / CADEX_30_MILLISECONDS;
			mySubscription30 = dateDifference == 0;

			// Clearing the flag in storage too keeps logging off on later loads.
			if(myLogging) {
				long loggingDate = prefs.getLong(TAG_LOGGING + TAG_TIME, 0);
				dateDifference = (currentTime - loggingDate) / CADEX_7_MILLISECONDS;
				if(dateDifference > 0) {
					myLogging = false;
					SharedPreferences.Editor editor = prefs.edit();
			        editor.putBoolean(TAG_LOGGING, myLogging);
			        editor.commit();
				}
			}
		}
	}

	/**
	 * The logging time is not written here, so the stored one is kept.
	 */
	public static void saveSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, 0);
	    SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TAG_SUBSCRIPTION_365, mySubscription365Payload);
        editor.putString(TAG_SUBSCRIPTION_30, mySubscription30Payload);
        editor.putLong(TAG_SUBSCRIPTION_365 + TAG_TIME, mySubscription365Date);
        editor.putLong(TAG_SUBSCRIPTION_30 + TAG_TIME, mySubscription30Date);
        editor.putBoolean(TAG_LOGGING, myLogging);
        editor.commit();
	}

	/**
	 * The 1000L keeps the product in long arithmetic; 365 days in milliseconds exceeds the int
	 * range.
	 */
	private static final long CADEX_365_MILLISECONDS = 1000L * 60 * 60 * 24 * 365;
	private static final long CADEX_30_MILLISECONDS = 1000L * 60 * 60 * 24 * 30;
	private static final long CADEX_7_MILLISECONDS = 1000L * 60 * 60 * 24 * 7;
	private static final String SETTINGS_NAME = "NorneDorSettings";
	private static final String TAG_LOGGING = "Logging";
	/**
	 * Each plan's time is stored under its key with TAG_TIME appended, giving
	 * subscription_30_time.
	 */
	private static final String TAG_SUBSCRIPTION_365 = "subscription_365";
	private static final String TAG_SUBSCRIPTION_30 = "subscription_30";
	private static final String TAG_TIME = "_time";

	/**
	 * Payloads are kept and stored but not read by any shown check; activity depends only on the
	 * dates.
	 */
	private static String mySubscription365Payload;
	private static long mySubscription365Date;
	private static boolean mySubscription365;
	private static String mySubscription30Payload;
	private static long mySubscription30Date;
	private static boolean mySubscription30;
	private static boolean myLogging;
}
