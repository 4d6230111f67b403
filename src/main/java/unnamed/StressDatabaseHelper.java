/*
 * Keeps a local SQLite record of stress scores with their coordinates, accuracy, timestamp and
 * origin, plus a table of questions. New scores are inserted as local rows, and updateScore later
 * overwrites the score at matching coordinates and marks those rows as server rows. Readers select
 * today's rows, the last fourteen days or the newest row, and each method opens the writable
 * database itself. The latest-location score is averaged by a PlaceClusterer built on the stored
 * context.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StressDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "map_my_stress";
	private static final String TAG = StressDatabaseHelper.class.getName();
	private final String serverType = "server";
	private final String localType = "local";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Replaced by whichever context insertScore last received, and used when building the
	 * PlaceClusterer.
	 */
	Context context;

	public StressDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public static String getTimeZoneId() {
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();

		return tz.getID();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters because readers fetch fields by position: stress_score at 1,
		// latitude 2, longitude 3, accuracy 4 and s_time 5.
		String CREATE_SCORE_TABLE = "CREATE TABLE score_table(" + "sl_no INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "stress_score INTEGER ," + "latitude DOUBLE ," + "longitude DOUBLE, "
				+ "accuracy REAL, " + "s_time DATETIME DEFAULT CURRENT_TIMESTAMP ," + "types TEXT)";
		String CREATE_QUESTION_TABLE =  "CREATE TABLE questions(" + "sl_no INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "q_id INTEGER  ,"
				+ "q_text TEXT ,"
				+ "q_option1 TEXT, "
				+ "q_option2 TEXT, "
				+ "q_option3 TEXT, "
				+ "q_option4 TEXT, "
				+ "q_constraint TEXT )";
		
		db.execSQL(CREATE_SCORE_TABLE);
		db.execSQL(CREATE_QUESTION_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables and recreates them, so all stored scores and
		// questions are lost.
		db.execSQL("DROP TABLE IF EXISTS " + "score_table");
		db.execSQL("DROP TABLE IF EXISTS " + "questions");
		onCreate(db);
	}

	private void deletePreviousDayRows() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every row of score_table, not only older ones.
		db.execSQL("DELETE FROM score_table");
		db.close();
		Log.d(TAG, "Previous Day Rows");
	}

	private String getCurrentTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(new Date());
	}

	private String getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return sdf.format(new Date());
	}

	// Updating the score of the rows at a location and marking them as server rows
	public int updateScore(LatLng point, int weight) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			// Matches rows whose stored coordinates equal the point exactly; the method always
			// returns 0 and swallows any exception.
			String updateQuery = "update score_table " + 
			"set stress_score = '" + weight + 
			"',types = 'server" + 
			"' WHERE latitude = '" + point.latitude + 
			"' AND longitude = '" + point.longitude + "' ";
			

			db.execSQL(updateQuery);
			db.close();
		} catch (Exception e) {
		}
		return 0;
	}

	// Adding new score row
	public void insertScore(int score, Double latitude, Double longitude, float accuracy, Context context) {
		this.context = context;
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("stress_score", score);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("types", localType);
		// The timestamp is written in local time with the same pattern the date filters use; the
		// column default CURRENT_TIMESTAMP would store UTC, so rows could fall on the wrong day
		// for getTodayRecords.
		values.put("s_time", getCurrentTimestamp());
		values.put("accuracy", accuracy);

		// Inserting Row
		db.insert("score_table", null, values);
		db.close(); // Closing database connection
	}

	public ArrayList<StressRecord> getTodayRecords() {
		ArrayList<StressRecord> recordList = new ArrayList<StressRecord>();
		String filterDate = getCurrentDate();
		// The trailing % makes LIKE match any s_time whose text starts with today's date, whatever
		// the time part.
		filterDate += "%";
		String selectQuery = "SELECT  * FROM score_table WHERE s_time LIKE ?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { filterDate });
		// The table is cleared only when rawQuery gives back no cursor.
		if (cursor == null) {
			deletePreviousDayRows();
		}
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Log.d(TAG, cursor.getString(1) + " :: " + cursor.getString(2) + " :: " + cursor.getString(3) + " :: "
						+ cursor.getString(4) + " :: " + cursor.getString(5));
				StressRecord record = new StressRecord();
				record.setScore(Integer.parseInt(cursor.getString(1)));
				record.setLatitude(cursor.getDouble(2));
				record.setLongitude(cursor.getDouble(3));
				record.setAccuracy(Float.parseFloat(cursor.getString(4)));
				record.setTime(cursor.getString(5));
				recordList.add(record);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return recordList;
	}

	public String getLatestStressScore() {
		String score = "0";
		try {

			SQLiteDatabase db = this.getWritableDatabase();
			// Sorting newest first with LIMIT 1 leaves a single row, so moveToLast lands on it;
			// with no rows or on error the string "0" is returned.
			Cursor c = db.rawQuery("SELECT stress_score FROM score_table order by s_time DESC LIMIT 1",
					null);
			if (c.moveToLast())
				score = c.getString(c.getColumnIndex("stress_score"));
			c.close();
		} catch (Exception e) {
		}

		return score;
	}

	public int getLatestLocationScore() {
		int score = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT latitude,longitude FROM score_table order by s_time DESC LIMIT 1",
					null);
			// An empty table returns 0 without consulting the clusterer.
			if (!c.moveToLast()) {
				c.close();
				return score;
			}
			Double latitude = c.getDouble(c.getColumnIndex("latitude"));
			Double longitude = c.getDouble(c.getColumnIndex("longitude"));
			c.close();

			PlaceClusterer pc = new PlaceClusterer(context);
			// The score is the clusterer's average weight near the newest row's position, not the
			// stored score of that row.
			score = pc.averageWeightNear(latitude, longitude);
		} catch (Exception e) {
		}
		return score;
	}

	public ArrayList<StressRecord> getLastTwoWeekRecords() {
		ArrayList<StressRecord> recordList = new ArrayList<StressRecord>();

		Calendar currentCal = Calendar.getInstance();
		Calendar prevCal = (Calendar) currentCal.clone();
		prevCal.add(Calendar.DATE, -14);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String prevTimestamp = sdf.format(prevCal.getTime());
		String currentTimestamp = sdf.format(currentCal.getTime());

		SQLiteDatabase db = this.getWritableDatabase();
		// BETWEEN compares the timestamps as text, which orders correctly because the yyyy-MM-dd
		// HH:mm:ss pattern puts fields from largest to smallest with fixed widths.
		Cursor c = db.rawQuery("SELECT * FROM score_table WHERE s_time " + "BETWEEN '" + prevTimestamp
				+ "' AND '" + currentTimestamp + "'", null);

		if (c.moveToFirst()) {
			do {
				StressRecord record = new StressRecord();
				record.setScore(Integer.parseInt(c.getString(1)));
				record.setLatitude(c.getDouble(2));
				record.setLongitude(c.getDouble(3));
				record.setAccuracy(Float.parseFloat(c.getString(4)));
				record.setTime(c.getString(5));
				recordList.add(record);
			} while (c.moveToNext());
		}
		c.close();

		return recordList;
	}
}
