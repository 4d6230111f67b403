package com.welrinex.android;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import unnamed.ConnectivityRecord;
import unnamed.CustomerEvent;
import unnamed.DatabaseGateway;
import unnamed.GeneralSettings;

/**
* AsyncTask for database queries
* 
* Performs a status check or stores data to the database on a background thread, depending on
* the query type.
*/
class DatabaseTask extends AsyncTask {
    
    //Custom identifier for logging
    private static final String logTag = DatabaseTask.class.getSimpleName();
    
    //Handler for posting result back to UI thread
    private Handler handler;
    private boolean isRunning = false;
    /**
     * No constructor changes queryType, so tasks built with an event always take the
     * SAVE_CUSTOMER_EVENT branch.
     */
    private QueryType queryType = QueryType.SAVE_CUSTOMER_EVENT;
    private CustomerEvent event;
    private ConnectivityRecord demographics;
    

    /**
     * Constructor - stores the event to be saved
     *
     * @param event Customer event to store
     */
    DatabaseTask(CustomerEvent event) { this.event = event; }
    
    
    /**
     * Performs the query on a background thread
     *
     * @param params Unused
     * @return Always null
     */
    protected Void queryInBackground(Void... params) {
        Logger.log(logTag, "AsyncTask Started: QUERY", Log.DEBUG);
        
    	//Switch based on type of query
        switch(queryType){
            
            case STATUS_CHECK:
                try {
                    GeneralSettings settings = DatabaseGateway.loadSettings("ada69n74a332jf0sbhj");
                    // A null settings object or running = 0 leaves isRunning false.
                    if (settings != null && settings.running > 0) isRunning = true;
                }
                catch (Exception e) { Logger.log(logTag, "AsyncTask Stopped: QUERY (exception)", Log.DEBUG); return null; }
                break;
        
            case SAVE_DEMOGRAPHIC:
                try {
                    if (demographics != null) DatabaseGateway.storeConnectivity("ada69n74a332jf0sbhj", demographics);
                }
                catch (Exception e) { Logger.log(logTag, "AsyncTask Stopped: QUERY (exception)", Log.DEBUG); return null; }
                break;
            
            case SAVE_CUSTOMER_EVENT:
                try {
                    if (event != null) DatabaseGateway.storeEvent("ada69n74a332jf0sbhj", event);
                }
                catch (Exception e) { Logger.log(logTag, "AsyncTask Stopped: QUERY (exception)", Log.DEBUG); return null; }
                break;
        }
        
        Logger.log(logTag, "AsyncTask Stopped: QUERY", Log.DEBUG);
        return null;
    }//end queryInBackground

    /**
     * Bundle results and send to thread specified by class handler, if possible
     *
     * @param query Result of the background work
     */
    protected void sendResult(Void query) {
        // No handler set means no result message is sent.
        if (handler != null) {
            Message toUi = Message.obtain(handler);

			//Only pass status back
            switch(queryType) {
                case STATUS_CHECK:
                    //Service status is determined by boolean isRunning
                    if (isRunning) toUi.obj = ServiceStatus.IS_RUNNING;
                    else toUi.obj = ServiceStatus.IS_NOT_RUNNING;
                    break;
            }
            // For query types other than STATUS_CHECK the message is still sent, with obj left
            // null.
            handler.sendMessage(toUi);
        }
    }
    
    @Override protected Object doInBackground(Object[] params) { return queryInBackground(); }

    /**
     * Runs on the thread that owns the AsyncTask, after the background work ends.
     */
    @Override protected void onPostExecute(Object returnObj) { sendResult((Void)returnObj); }

}
