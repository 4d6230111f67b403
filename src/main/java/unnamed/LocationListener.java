package unnamed;

import android.content.Context;
import android.location.Location;

/**
 * Receives the location LocationProvider got, null when no provider is enabled.
 */
public interface LocationListener {
	/**
	 * Updates arrive on the main thread. When no provider is enabled, this is called once from
	 * connect's thread with null.
	 */
	void onLocationChanged(Location location, Context context);
}
