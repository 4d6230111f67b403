package com.welrinex.android;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
* Confirm the device meets support requirements
*
* Checks the availability of Google Play Services and the location settings, recording an event
* for each problem found.
*/
public class PlatformChecks {

    //Logger identifier
    private final static String logTag = PlatformChecks.class.getName();
    
    private PlatformChecks() {}
    

    /* GOOGLE PLAY SERVICES
     * Wrapper */
    
    protected static boolean isPlayServicesAvailable(Context context) {
        Logger.log(logTag, "Checking for Google Play Services", Log.DEBUG);
        // Result codes not listed below return false without recording an event.
        boolean playServicesAvailable = false;

        //Switch labels are ConnectionResult values
        switch(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)) {

            //Success
            case ConnectionResult.SUCCESS:
                playServicesAvailable = true;
                break;
            
            //Errors
            case ConnectionResult.SERVICE_MISSING:
                // Each problem records an event and an INFO log; the INFO log is also uploaded.
                WelrinexApi.recordEvent("GOOGLE_PLAY_STATUS", "MISSING");
                Logger.log(logTag, "MISSING", Log.INFO);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                WelrinexApi.recordEvent("GOOGLE_PLAY_STATUS", "NEED_UPDATE");
                Logger.log(logTag, "NEED_UPDATE", Log.INFO);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                WelrinexApi.recordEvent("GOOGLE_PLAY_STATUS", "DISABLED");
                Logger.log(logTag, "DISABLED", Log.INFO);
                break;
            case ConnectionResult.SERVICE_INVALID:
                WelrinexApi.recordEvent("GOOGLE_PLAY_STATUS", "INVALID");
                Logger.log(logTag, "INVALID", Log.INFO);
                break;
        }

        return playServicesAvailable;
    }

    
    /* LOCATION SETTINGS
     * Check for non-accommodated Location Services settings */

    /**
    * Determine if the Location Services are enabled on the device
    * 
    * @param context Current application context
    * @return True if location is enabled (on older versions: GPS or Network provider allowed)
    */
    public static boolean isLocationEnabled(Context context) {
        boolean locationEnabled = false;
        Logger.log(logTag, "Checking location settings", Log.DEBUG);
        
        try {
            // KitKat and later expose a single location mode. Earlier versions list the allowed
            // providers instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //Newer API reports a location mode
                
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                switch (locationMode) {
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    // Any mode other than off counts as enabled, including sensors-only.
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY: locationEnabled = true; break;
                    case Settings.Secure.LOCATION_MODE_OFF: locationEnabled = false; break;
                    // An unrecognized mode is logged as an error and treated as disabled.
                    default: {
                        Logger.log(logTag, "Unhandled location mode: " + locationMode, Log.ERROR);
                        locationEnabled = false;
                        break;
                    }
                }
            }
            else {
            //Older API lists the allowed providers as a string
                String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // Either the GPS or the network provider appearing in the list is enough.
                if (locationProviders.contains(LocationManager.GPS_PROVIDER) ||
                        locationProviders.contains(LocationManager.NETWORK_PROVIDER)) locationEnabled = true;
            }
        } catch (Settings.SettingNotFoundException e) { Logger.log(logTag, "Could not access location settings", Log.ERROR); }
        
        //Also record event
        if (!locationEnabled) {
            // Recorded on every call that finds location disabled, including when the settings
            // could not be read.
            WelrinexApi.recordEvent("NO_LOCATION_SERVICES");
            Logger.log(logTag, "NO_LOCATION_SERVICES", Log.WARN);
        }

        return locationEnabled;
    }

} //end class
