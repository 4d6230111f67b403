/*
 * Maintains the "Survey" table, whose rows hold survey identifiers, notification and finish times,
 * a validity flag and an upload status. getPendingSurveys promotes NOT_UPLOADED rows to PENDING
 * and returns every PENDING row newest first. setUploadStatus then settles those rows, and the
 * delete methods prune them through a caller-owned database.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

import java.util.ArrayList;
import java.util.List;

public class SurveyDao extends BaseTable {
	
	private static final String TAG = SurveyDao.class.getName();

	/**
	 * Reads positions 0 to 10 in the order id, timestamp, mTurkID, surveyId, finishedTime,
	 * totalTimeToFinish, the two notification times, isValid, uploaded and timeZone.
	 */
	private SummaryRecord readSurvey(Cursor cursor) {
		SummaryRecord survey = new SummaryRecord();
		survey.setId(cursor.getLong(0));
		survey.timestamp = cursor.getLong(1);
		survey.mTurkID = cursor.getString(2);
		survey.surveyId = cursor.getString(3);
		survey.finishedTime = cursor.getLong(4);
		survey.totalTimeToFinish = cursor.getLong(5);
		survey.firstNotificationTime = cursor.getLong(6);
		survey.lastNotificationTime = cursor.getLong(7);
		survey.isValid = cursor.getInt(8);
		survey.uploaded = cursor.getInt(9);
		survey.timeZone = cursor.getString(10);

		return survey;
	}

	/**
	 * Updates the status of every matching row in one transaction. On a write error the
	 * transaction is rolled back and only a log entry remains.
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
					Logger.log(TAG, "Database write: " + e.toString(), Log.ERROR);

				} finally {
					db.endTransaction();
				}
			}
		} catch (Exception e) {
			Logger.log(TAG, "Database open for write: " + e.toString(), Log.ERROR);

			return;
		} finally {
			closeDatabase(db, openMode);
		}
	}

	/**
	 * Example: surveys at 40 (NOT_UPLOADED) and 90 (PENDING) both return, as [90, 40]. Returns
	 * null when none are pending or on error.
	 */
	public List<SummaryRecord> getPendingSurveys(int limit) {
		markUploaded("uploaded = ?",
				new String[] { String.valueOf(UploadStatus.NOT_UPLOADED
						.ordinal()) }, UploadStatus.PENDING.ordinal());

		defineSchema();

		List<SummaryRecord> surveyList = null;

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

			// An empty result leaves surveyList null.
			if( cursor!= null && cursor.moveToFirst())
			{
				surveyList = new ArrayList<SummaryRecord>();
				while (!cursor.isAfterLast()) {

					SummaryRecord survey = readSurvey(cursor);
					surveyList.add(survey);
					
					cursor.moveToNext();
				} 
			}
		} catch (Exception e) {
			Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);

		} finally {
			if (cursor != null)
				cursor.close();
			closeDatabase(db, openMode);
		}
		return surveyList;
	}

	/**
	 * Clears before refilling, so the ten columns are listed once however often this runs.
	 */
	@Override
	public void defineSchema() {
		tableName = "Survey";
		columns.clear();
		columns.put("timestamp", "INTEGER");
		columns.put("mTurkID", "TEXT");
		columns.put("surveyId", "TEXT");
		columns.put("finishedTime", "INTEGER");
		columns.put("totalTimeToFinish", "INTEGER");
		columns.put("firstNotificationTime", "INTEGER");
		columns.put("lastNotificationTime", "INTEGER");
		columns.put("isValid", "INTEGER");
		columns.put("uploaded", "INTEGER");
		columns.put("timeZone", "TEXT");
	}

	/**
	 * Removes UPLOADED rows only. The caller owns db and closes it.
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
	 * Strict comparison: a row stamped exactly at timestamp survives.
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
	 * Changes only PENDING rows, so surveys promoted after this call are untouched.
	 */
	public void setUploadStatus(int uploadStatus) {
		markUploaded("uploaded = ?",
				new String[] { String.valueOf(UploadStatus.PENDING.ordinal()) },
				uploadStatus);
	}
}
