package com.welrinex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

import unnamed.DatabaseGateway;
import unnamed.UserIdentity;

/**
* Shared functionality for obtaining the Android advertising ID and Limit Ad Tracking flag
*
* The Ad ID is fetched through fetchAdInfo, which suppresses exceptions in cases such as missing or
* outdated Google Play Services. Changes of the Ad ID are counted in the shared preferences and the
* resulting user ID can be stored to the database.
*/
public class AdIdManager {

	//Logger identifier
    private static final String logTag = AdIdManager.class.getName();
    
    /**
    * Fetches container for Android Advertising ID and LAT flag
    *
    * The info returned by this method will be null if the identifier could not be obtained.
    * A separate catch occurs for each of the likely exceptions and then a catch-all for
    * the rest. Each exception is logged and, where applicable, recorded as an event.
    *
    * @param context Context of calling code
    * @return container for the Android Advertising ID value and LAT flag
    */
    private static AdvertisingIdClient.Info fetchAdInfo(Context context) {
    	AdvertisingIdClient.Info info = null;
    	
        // Any failure leaves info null. Callers must treat null as "no Ad ID".
        try { info = AdvertisingIdClient.getAdvertisingIdInfo(context); }
        catch (IOException e) {
            WelrinexApi.recordEvent("UNSUPPORTED_ANDROID_AD_ID");
            Logger.log(logTag, "UNSUPPORTED_ANDROID_AD_ID", Log.INFO);
        }
        catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            WelrinexApi.recordEvent("OUTDATED_GOOGLE_PLAY");
            Logger.log(logTag, "OUTDATED_GOOGLE_PLAY", Log.INFO);
        }
        catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            WelrinexApi.recordEvent("NO_GOOGLE_PLAY");
            Logger.log(logTag, "NO_GOOGLE_PLAY", Log.INFO);
        }
        catch (Exception e) {
            Logger.log(logTag, "Getting Ad ID: " + e.toString(), Log.ERROR);
        }
        
        return info;
    } //end fetchAdInfo
    
    /**
    * Returns the Android Advertising ID value and records other info
    *
    * The string will be empty (length 0) if the Advertising ID could not be obtained. If the
    * Advertising ID differs from the given user ID, the Ad ID resets counter in the shared
    * preferences is incremented. If a null user ID was passed, the flag that the advertising ID
    * is the user ID is set.
    *
    * @param context Context of calling code
    * @param userId Any existing user ID value for comparison [may be null]
    * @return Android Advertising ID or empty string
    */
    public static String refreshAdId(Context context, String userId) {
    	AdvertisingIdClient.Info info = fetchAdInfo(context);
    	String adId = "";
    	
    	//Proceed only if non-null info object was returned
    	if (info != null && info.getId() != null && !info.getId().isEmpty()) {
        	adId = info.getId();
        	
        	//Proceed only if non-empty Ad ID string was returned
        	if (!adId.isEmpty()) {

                //If user has selected LAT, record event
                if (info.isLimitAdTrackingEnabled()) WelrinexApi.recordEvent("LIMIT_AD_TRACKING");

        		//Fetch shared preferences and prepare editor
	        	SharedPreferences prefs = context.getSharedPreferences("globalPrefs", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = prefs.edit();
		        
		        //If the Ad ID differs from the existing ID, increment the Ad ID resets counter
	        	if (userId != null && !userId.equals(adId)) {
	        		WelrinexApi.recordEvent("RESET_AD_ID");
		                // A missing counter starts from 0, so the first reset stores 1.
		                editor.putInt("adIdResets", prefs.getInt("adIdResets", 0) + 1);
		                editor.apply();
		        }
	        	
	        	//If user id is null, start using Ad ID as user ID and record change
	        	if (userId == null) {
	        		WelrinexApi.recordEvent("UID_AD");
		                editor.putBoolean("userIdIsAdId", true);
		                editor.apply();
		        }
        	} //end-if non-empty
    	
	    	else {
	    	//Else unavailable
	    	//Set action and log
	    		WelrinexApi.recordEvent("UNSUPPORTED_ANDROID_AD_ID");
	        	Logger.log(logTag, "UNSUPPORTED_ANDROID_AD_ID", Log.INFO);
	    	}
    	} //end-if non-null
        
        return adId;
    } //end refreshAdId
    
    /**
    * Retrieves the user ID on a new thread and sends the result to a callback handler
    *
    * The returned user ID may be empty if the Advertising ID could not be obtained.
    * The callback handler receives the user ID as a String in member "obj" of the message.
    *
    * @param context Context of calling code
    * @param userId Any existing user ID value for comparison [may be null]
    * @param callback Caller-provided handler to receive result
    */
    public static void refreshAdIdAsync(final Context context, final String userId, final Handler callback) {
        new Thread(new Runnable() {
            public void run() {
                //Request the Ad ID and pass result to callback
                String adId = refreshAdId(context, userId);
                // Message.obtain(callback) sets the target handler. The result is sent before the
                // database update below completes.
                Message msg = Message.obtain(callback);
                msg.obj = adId;
                callback.sendMessage(msg);
                
                //Store user ID to database
                updateUserIdentity(adId, userId);
                }
            }).start();
    } //end refreshAdIdAsync
    
    /**
    * Store new user ID, if valid, to database
    * 
    * If the user ID has changed, record the change in the database.
    * 
    * @param newId Latest user ID
    * @param oldId User ID previously known
    */
    public static void updateUserIdentity(String newId, String oldId) {
    	UserIdentity config = DatabaseGateway.loadConfig("ada69n74a332jf0sbhj");
    	
    	//If IDs do not match, then reset the user ID
    	if (config != null && !newId.isEmpty()) {
    		// A null oldId never equals newId, so a new ID is stored when no old one exists.
    		if (!newId.equals(oldId)) {
    			config.setUserId(newId);
    			DatabaseGateway.storeIdentity("ada69n74a332jf0sbhj", config);
    		}
    	}
    	
    	//Either config or new ID missing
    	else Logger.log(logTag, "Null user identity or empty ID", Log.ERROR);
    } //end updateUserIdentity
    
} //end class
