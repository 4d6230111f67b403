/*
 * Answers two device-state questions from a stored context: whether the active network is Wi-Fi or
 * mobile data, and whether the secure settings list any allowed location providers.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
	private Context context;

	public ConnectivityChecker(Context context) {
		this.context = context;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// With no active network both type checks are false, and a network of any other type, such
		// as Ethernet, also counts as unavailable.
		boolean isWiFi = (activeNetworkInfo == null ? false
				: (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI));

		// checking if at least one network is available to use.
		boolean isMobile = (activeNetworkInfo == null ? false
				: (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE));
		boolean isAnyAvailable = false;
		if (isWiFi || isMobile) {
			isAnyAvailable = true;
		}

		return isAnyAvailable;
	}

	public boolean isLocationEnabled() {
		String provider = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// Returns false when the allowed-providers setting lists nothing.
		if (provider.equals("")) {
			return false;
		} else {
			return true;
		}
	}

}
