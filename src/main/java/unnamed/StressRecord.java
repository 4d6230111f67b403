/*
 * Holds one stored stress reading (score, coordinates, accuracy, time string and a type) as plain
 * fields with getters and setters, filled by StressDatabaseHelper from score_table rows.
 */
package unnamed;

public class StressRecord {
	/**
	 * type starts at 1 unless setType changes it; the readers in StressDatabaseHelper leave it
	 * unset.
	 */
	private int score, type = 1;
	private Double latitude, longitude;
	private String sTime;
	private float accuracy;

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public StressRecord() {

	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setTime(String time) {
		this.sTime = time;
	}

	public int getScore() {
		return score;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getTime() {
		return sTime;
	}

	public int getType() {
		return type;
	}

}
