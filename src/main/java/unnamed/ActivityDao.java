/*
 * Stores event records in the "Activity" SQLite table and tracks each one's upload progress in the
 * uploaded column. saveActivity inserts or updates a row by id. getPendingActivities first
 * promotes every NOT_UPLOADED row to PENDING, then returns all PENDING rows. setUploadStatus later
 * moves those PENDING rows to a final status. deleteUploaded and deleteOlderThan prune rows
 * through a database handle the caller owns. Every method starts with defineSchema so the
 * inherited tableName is set before any query uses it.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActivityDao extends BaseTable {

	private static final String TAG = ActivityDao.class.getName();

	/**
	 * Looks up one row by _id with a read-mode open. Returns null when the row is absent, the
	 * database cannot be opened or the query throws. The cursor and database are released in
	 * finally on every path.
	 */
	private EventRecord getActivity(long id) {
		defineSchema();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		AccessMode openMode = AccessMode.READ;
		try {
			db = openDatabase(openMode);

			if (db != null) {
				cursor = db.query(this.tableName, // table
						null, // columns
						"_id = ?", // selection
						new String[] { String.valueOf(id) }, // selection args
						null, // group by
						null, // having
						null, // order by
						"1"); // limit count
			}

			EventRecord activity = null;
			if (cursor != null && cursor.moveToFirst()) {
				activity = readActivity(cursor);
			}
			return activity;
		} catch (Exception e) {
			Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			closeDatabase(db, openMode);
		}
	}

	/**
	 * Reads the current cursor row by position, not by name: 0 to 4 become id, timestamp, payload,
	 * upload state and label. The table's column order must match these positions.
	 */
	private EventRecord readActivity(Cursor cursor) {
		EventRecord activity = new EventRecord();

		activity.setId(cursor.getLong(0));
		activity.timestamp = cursor.getLong(1);
		activity.payload = cursor.getString(2);
		activity.uploadState = cursor.getInt(3);
		activity.label = cursor.getString(4);

		return activity;
	}

	/**
	 * Writes uploadStatus into every row matching where, inside one write transaction. If the
	 * update throws, the transaction ends without being marked successful and is rolled back. The
	 * database is closed either way.
	 */
	private void markUploaded(String where, String[] whereArgs,
			int uploadStatus) {
		defineSchema();
		SQLiteDatabase db = null;
		AccessMode openMode = AccessMode.WRITE;
		try {
			db = openDatabase(openMode);
			if (db != null) {
				db.beginTransaction();
				try {
					ContentValues updateValues = new ContentValues();
					updateValues.put("uploaded", uploadStatus);
					db.update(tableName, updateValues, where, whereArgs);

					db.setTransactionSuccessful();
				} catch (Exception e) {
					Logger.log(TAG,"Database write: " + e.toString(), Log.ERROR);

				} finally {
					db.endTransaction();
				}
			}
		} catch (Exception e) {
			Logger.log(TAG,"Database open for write: " + e.toString(), Log.ERROR);
			return;
		} finally {
			closeDatabase(db, openMode);
		}
	}

	/**
	 * Example: rows at timestamps 100 (NOT_UPLOADED), 300 (PENDING) and 200 (UPLOADED) come back
	 * as [300, 100]. Returns null rather than an empty list when nothing is pending or the read
	 * fails.
	 */
	public List<EventRecord> getPendingActivities(int limit) {
		// The promotion commits in its own transaction before the read, so rows saved as
		// NOT_UPLOADED are included in this same result.
		markUploaded("uploaded = ?",
				new String[] { String.valueOf(UploadStatus.NOT_UPLOADED
						.ordinal()) }, UploadStatus.PENDING.ordinal());

		defineSchema();

		List<EventRecord> activityList = null;

		SQLiteDatabase db = null;
		Cursor cursor = null;
		AccessMode openMode = AccessMode.READ;
		try {
			db = openDatabase(openMode);

			if (db != null) {
				cursor = db.query(this.tableName, // table
						null, // columns
						"uploaded = ?",// where
						new String[] { String.valueOf(UploadStatus.PENDING
								.ordinal()) }, // selection args
						null, // group by
						null, // having
						"timestamp DESC", // order by
						null); // limit
			}

			if( cursor != null && cursor.moveToFirst())
			{
				activityList = new ArrayList<EventRecord>();
				while (!cursor.isAfterLast()) {
	
					EventRecord activity = readActivity(cursor);
	
					activityList.add(activity);
	
					cursor.moveToNext();
				} // end while
			}
		} catch (Exception e) {
			Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);

		} finally {
			if (cursor != null)
				cursor.close();
			closeDatabase(db, openMode);
		}
		return activityList;
	}

	@Override
	public void defineSchema() {
		tableName = "Activity";
		columns.clear();
		columns.put("timestamp", "INTEGER");
		columns.put("activities", "TEXT");
		columns.put("uploaded", "INTEGER");
		columns.put("timeZone", "TEXT");
	}

	/**
	 * Uses the caller's open database and neither opens nor closes it. Failures are logged, not
	 * thrown.
	 */
	public void deleteUploaded(SQLiteDatabase db) {
		defineSchema();
		if (db != null) {
			try {
				db.delete(tableName, "uploaded = ?",
						new String[] { String.valueOf(UploadStatus.UPLOADED
								.ordinal()) });
			} catch (Exception e) {
				Logger.log(TAG, "Database delete: " + e.toString(), Log.ERROR);

			}
		}
	}

	/**
	 * The comparison is strict: with a cutoff of 1000, a row at 999 is deleted and a row at 1000
	 * is kept.
	 */
	public void deleteOlderThan(SQLiteDatabase db,  long timestamp){
		defineSchema();
		if (db != null) {
			try {
				db.delete(tableName, "timestamp < ?",
						new String[] { String.valueOf(timestamp) });
			} catch (Exception e) {
				Logger.log(TAG, "Database delete: " + e.toString(), Log.ERROR);
			}
		}
	}
	/**
	 * An id of -1 always inserts. Any other id updates the row if getActivity finds it and inserts
	 * otherwise. The values carry no _id, so an insert does not reuse the record's id.
	 */
	public void saveActivity(EventRecord activity) {

		SQLiteDatabase db = null;
		defineSchema();
		AccessMode openMode = AccessMode.WRITE;
		try {
			ContentValues updateValues = new ContentValues();
			updateValues.put("timestamp", activity.timestamp);
			updateValues.put("activities", activity.payload);
			updateValues.put("uploaded", activity.uploadState);
			updateValues.put("timeZone", activity.label);
			db = openDatabase(openMode);
			if (db != null) {
				db.beginTransaction();
				
				if (activity.getId() != -1L) {
					EventRecord existing = getActivity(activity.getId());
					if (existing != null) {
						db.update(tableName, updateValues, "_id = ?",
								new String[] { String.valueOf(activity.getId()) });
					} else {
						db.insertOrThrow(tableName, null, updateValues);
					}
				} else {
					db.insertOrThrow(tableName, null, updateValues);
				}
				// Without this mark, endTransaction in finally rolls the write back, which is what
				// happens when any step above throws.
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Logger.log(TAG, "Database update: " + e.toString(), Log.ERROR);
		} finally {
			if (db != null) {
				db.endTransaction();
			}

			closeDatabase(db, openMode);
		}
	}

	/**
	 * Moves only PENDING rows to the given status. Passing UPLOADED.ordinal() makes them eligible
	 * for deleteUploaded.
	 */
	public void setUploadStatus(int uploadStatus) {
		markUploaded("uploaded = ?",
				new String[] { String.valueOf(UploadStatus.PENDING.ordinal()) },
				uploadStatus);
	}
}
