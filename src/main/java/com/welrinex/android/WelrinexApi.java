package com.welrinex.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import unnamed.CustomerEvent;
import unnamed.DatabaseGateway;

/**
* SDK entry point
* 
* Provides the SDK version, access to the stored client ID and user data, client registration
* and the recording of custom events.
*/
public class WelrinexApi {

    //Logger identifier
    private final static String logTag = WelrinexApi.class.getName();
    
    
    /** Functional tasks **/
    
    /**
    * Get current SDK version
    *   
    * @return Current version in 32-bit integer format
    */
    public static int getSdkVersion() { return 39160413; }; //end getSdkVersion
    
    /**
    * Get client ID currently stored on database
    * 
    * The client ID will be returned as a String object of length 0 if the database cannot be
    * accessed. The database access is synchronous.
    * 
    * @param callContext Registered application context of the calling service
    * @return Client ID stored on the database (or empty if the access failed)
    * 
    */
    public static String getStoredClientId(Context callContext) {
        // Stays "" if the load throws. An empty result means the access failed or no ID was
        // stored.
        String clientId = "";
        try { clientId = DatabaseGateway.loadCustomerKey(callContext, "ada69n74a332jf0sbhj"); }
        catch (Exception e) { Logger.log(logTag, "Database access failed", Log.ERROR); }
        return clientId;
    } //end getStoredClientId

    /*
     * Fetch the current user's identifying information
     * 
     * Loads the stored user identity and passes the callback handler on to it.
     *
     * @param callback Caller-provided handler to receive result
     */
    public static void fetchUserData(Context callContext, Handler callback) {
        // A null config or a failing load is caught and only logged, so the callback then never
        // receives a message.
        try { DatabaseGateway.loadConfig("ada69n74a332jf0sbhj").refreshAdId(callContext, callback); }
        catch (Exception e) { Logger.log(logTag, "Database access failed", Log.ERROR); }

    } //end fetchUserData

    /**
    * Initialize SDK instance with client ID and key
    * 
    * Verifies the client ID and the required permissions, then starts an AsyncTask that performs
    * the initialization.
    * 
    * @param callContext Registered application context of the calling service
    * @param responseHandler May be null
    * @param clientId Client ID [must be non-empty]
    * @param clientSecret Key passed on to the initialization task
    */
    public static void registerClient(Context callContext, Handler responseHandler,
                                      String clientId, String clientSecret) {
        
        /* VERIFY CLIENT IDENTIFIER
         * Ensure a non-empty string */
        if (clientId == null || clientId.isEmpty()) {
            // The ID is checked before any permission, so an empty ID throws even when permissions
            // are missing.
            Logger.log(logTag, "Passed invalid client ID", Log.ERROR);
            throw new WelrinexException("Invalid client ID");
        }

        /* CONFIRM PERMISSIONS
         * Missing required permissions throw; missing optional ones are only logged */

        //INTERNET
        if (callContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // Required permissions throw in this order. The first one missing stops registration.
            Logger.log(logTag, Manifest.permission.INTERNET + " not granted", Log.ERROR);
            throw new WelrinexException("Permission " + Manifest.permission.INTERNET + " is required to run welrinex library");
        }

        //NETWORK ACCESS
        if (callContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(logTag, Manifest.permission.ACCESS_NETWORK_STATE + " not granted", Log.ERROR);
            throw new WelrinexException("Permission " + Manifest.permission.ACCESS_NETWORK_STATE + " is required to run welrinex library");
        }

        //FINE LOCATION
        if (callContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(logTag, Manifest.permission.ACCESS_FINE_LOCATION + " not granted", Log.ERROR);
            throw new WelrinexException("Permission " + Manifest.permission.ACCESS_FINE_LOCATION + " is required to run welrinex library");
        }

        //BOOT COMPLETED
        if (callContext.checkCallingOrSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            // Optional permissions only log a warning, and registration continues.
            Logger.log(logTag, Manifest.permission.RECEIVE_BOOT_COMPLETED + " not granted", Log.WARN);
        }

        //PHONE STATE
        if (callContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(logTag, Manifest.permission.READ_PHONE_STATE + " not granted", Log.WARN);
        }

        //RECORD AUDIO
        if (callContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(logTag, Manifest.permission.RECORD_AUDIO + " not granted", Log.WARN);
        }
        
        //WIFI STATE
        if (callContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(logTag, Manifest.permission.ACCESS_WIFI_STATE + " not granted", Log.WARN);
        }
        
        //ACTIVITY RECOGNITION
        if (callContext.checkCallingOrSelfPermission("com.google.android.gms.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED) {
            Logger.log(logTag, "com.google.android.gms.permission.ACTIVITY_RECOGNITION not granted", Log.WARN);
        }

        /* RUN INITIALIZATION TASK */

        new SdkInitTask(callContext, responseHandler, clientId, clientSecret).execute();
    } //end registerClient

    /**
    * Store an event
    *
    * @param description String identifying the event [truncated to 50 characters]
    */
    public static void recordEvent(String description) { WelrinexApi.recordEvent(description, "", ""); }

    /**
     * Store an event with custom details
     * 
     * @param description String identifying the event [truncated to 50 characters]
     * @param detail1 Custom detail text [truncated to 50 characters]
     */
    public static void recordEvent(String description, String detail1) { WelrinexApi.recordEvent(description, detail1, ""); }

    /**
     * Store an event with two custom details
     * 
     * @param description String identifying the event [truncated to 50 characters]
     * @param detail1 Custom detail text [truncated to 50 characters]
     * @param detail2 Custom detail text [truncated to 50 characters]
     */
    public static void recordEvent(String description, String detail1, String detail2) {
        // A null or empty name throws before anything is stored. Null details are replaced with
        // "".
        if (description == null || description.isEmpty()) throw new WelrinexException("Invalid event name provided");
        CustomerEvent event = new CustomerEvent();
        
        // Only the first 50 characters are kept; for example, a 60-character name loses its last
        // 10.
        if (description.length() > 50) description = description.substring(0, 50);
        if (detail1 == null) detail1 = ""; else if (detail1.length() > 50) detail1 = detail1.substring(0, 50);
        if (detail2 == null) detail2 = ""; else if (detail2.length() > 50) detail2 = detail2.substring(0, 50);
        
        event.eventName = description;
        event.extraInfo = detail1;
        event.eventValue = detail2;

        event.timestamp = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(event.timestamp);
        // A new formatter is built per call, because SimpleDateFormat instances are not safe to
        // share across threads.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US);
        event.timeZone = time.format(calendar.getTime());

        //Save event to database
        new DatabaseTask(event).execute();
    } //end recordEvent

} //end class
