package unnamed;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Groups the stored score rows of the last two weeks into the place around a position.
 */
public class PlaceClusterer {
	// Rows within this distance of a position belong to its place
	private static final float RADIUS_METERS = 100;
	private final StressDatabaseHelper databaseHelper;

	public PlaceClusterer(Context context) {
		databaseHelper = new StressDatabaseHelper(context);
	}

	private ArrayList<StressRecord> nearby(double latitude, double longitude) {
		ArrayList<StressRecord> near = new ArrayList<StressRecord>();
		// distanceBetween writes the distance into element 0, and one array serves every row.
		float[] distance = new float[1];
		// Each call reads the two weeks of rows afresh.
		for (StressRecord record : databaseHelper.getLastTwoWeekRecords()) {
			Location.distanceBetween(latitude, longitude, record.getLatitude(), record.getLongitude(), distance);
			// The check is inclusive: a row exactly 100 m away belongs to the place.
			if (distance[0] <= RADIUS_METERS)
				near.add(record);
		}
		return near;
	}

	/**
	 * Gives the rows near the position the score.
	 */
	public void markNearby(double latitude, double longitude, int score) {
		for (StressRecord record : nearby(latitude, longitude))
			databaseHelper.updateScore(new LatLng(record.getLatitude(), record.getLongitude()), score);
	}

	/**
	 * The mean score of the rows near the position, 0 when there are none.
	 */
	public int averageWeightNear(double latitude, double longitude) {
		ArrayList<StressRecord> near = nearby(latitude, longitude);
		if (near.isEmpty())
			return 0;
		int sum = 0;
		for (StressRecord record : near)
			sum += record.getScore();
		// Integer division truncates, so scores 3, 4 and 4 give 11 / 3 = 3.
		return sum / near.size();
	}
}
