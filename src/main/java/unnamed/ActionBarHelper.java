/*
 * Hides an action bar when one is given, skipping a null bar and logging any exception the hide
 * throws.
 */
package unnamed;

import android.app.ActionBar;
import android.util.Log;

public class ActionBarHelper {
	private static final String TAG = ActionBarHelper.class.getName();

	public static void hideActionBar(ActionBar actionBar) {
		if (actionBar != null) {
			try {
				actionBar.hide();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}
}
