package com.welrinex.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import unnamed.DatabaseGateway;
import unnamed.GeneralSettings;
import unnamed.UserIdentity;

/**
* AsyncTask to perform reset after device restart
* 
* After the device reboots, this task initializes the database, resets the flag indicating the
* service is running, sets the reboot flag and registers the client again.
*/
public class RebootResetTask extends AsyncTask {

    /**
     * Can be null. resetAfterReboot then logs and does nothing else.
     */
    Context context;

    /**
     * Constructor - receives and stores context
     *
     * @param context Current application context
     */
    protected RebootResetTask(Context context) { this.context = context; }


    /**
     * Performs the reset on a background thread
     *
     * @param params Unused
     * @return Always null
     */
    protected Void resetAfterReboot(Void... params) {
        Logger.log(BootReceiver.logTag, "AsyncTask Started: BOOT", Log.DEBUG);
        
        if (context != null ) {
            Logger.log(BootReceiver.logTag, "Reset after reboot", Log.INFO);

    		//Must do database initialization after boot
    		DatabaseGateway.initDatabase(context, "ada69n74a332jf0sbhj");
            
    		//Reset the running status and set the reboot flag
            GeneralSettings settings = DatabaseGateway.loadSettings("ada69n74a332jf0sbhj");
            // Clearing running lets the next initialization in ErtMonitor proceed without waiting
            // for the 20 s staleness window.
            settings.running = 0;
            settings.rebooted = 1;
            DatabaseGateway.storeSettings("ada69n74a332jf0sbhj", settings);

            UserIdentity userIdentity = DatabaseGateway.loadConfig("ada69n74a332jf0sbhj");
            // No response handler is passed. An empty stored apiKey makes registerClient throw
            // WelrinexException, which is caught and logged here.
            try {WelrinexApi.registerClient(context.getApplicationContext(), null, userIdentity.apiKey, userIdentity.apiSecret); }
            catch (WelrinexException e) { Logger.log(BootReceiver.logTag, "Internal invalid Client ID", Log.ERROR);
            }
        }
        
        else Logger.log(BootReceiver.logTag, "Null context; reset failed", Log.ERROR);

        Logger.log(BootReceiver.logTag, "AsyncTask Stopped: BOOT", Log.DEBUG);
        return null;
    } //end resetAfterReboot

    /**
     * The raw AsyncTask passes Object[]; the unused parameters are not handed on.
     */
    @Override protected Object doInBackground(Object[] params) { return resetAfterReboot(); }

}
