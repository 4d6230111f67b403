package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Asks the first enabled of the GPS and network providers for locations and hands each, with the
 * context, to the listener until disconnect.
 */
public class LocationProvider implements android.location.LocationListener {
	private final Context context;
	private final LocationListener listener;
	private final LocationManager locationManager;

	public LocationProvider(Context context, LocationListener listener) {
		this.context = context;
		this.listener = listener;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void connect() {
		// GPS is tried first, and only the first enabled provider is registered.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				// Zero time and zero distance ask for every update. The main looper delivers them
				// on the main thread, whatever thread called connect.
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				return;
			}
		}
		// Nothing is registered in this case, and the listener hears null once.
		listener.onLocationChanged(null, context);
	}

	public void disconnect() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		listener.onLocationChanged(location, context);
	}
}
