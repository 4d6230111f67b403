/*
 * Logs the status carried in each message's obj, which must be a ServiceStatus: running is logged
 * at debug level, and anything else is logged as a launch failure.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrinex.android.ServiceStatus;

public class WelrinexStatusHandler extends Handler {

	private static final String TAG = WelrinexStatusHandler.class.getName();

	@Override
	public String getMessageName(Message message) {
		// Only delegates to Handler's default naming.
		return super.getMessageName(message);
	}

	@Override
	public void handleMessage(Message message) {
		super.handleMessage(message);
		ServiceStatus s = (ServiceStatus) message.obj;
		switch (s) {
		case IS_RUNNING:
			Log.d(TAG, "Welrinex launched or already running");
			break;
		case IS_NOT_RUNNING:
			Log.e(TAG, "Welrinex launch failed");
			break;
		default:
			Log.e(TAG, "Welrinex launch failed");
			break;
		}
	}
}
