package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy class for serializing a Sound logs table object from/to a SQLite
 * table.
 */
public class SoundTable extends BaseTable
{
	/** The tag for logging */
	private final static String TAG = SoundTable.class.getName();

	/**
	 * Read a single row (from the current cursor position)
	 * 
	 * @param cursor The cursor to read data from
	 * 
	 * @return The object read
	 */
	private SensorSummary readRow(final Cursor cursor)
	{
		// The row to read
		final SensorSummary summary = new SensorSummary();

		// Read row into the object
		summary.setId(cursor.getLong(0));
		// Column indices assume _id at 0, then the columns in the order defineSchema lists them;
		// reordering the schema shifts every index here.
		summary.timestamp = cursor.getLong(1);
		summary.meanX = cursor.getDouble(2);
		summary.meanY = cursor.getDouble(3);
		summary.meanZ = cursor.getDouble(4);
		summary.lowCount = cursor.getInt(5);
		summary.midCount = cursor.getInt(6);
		summary.highCount = cursor.getInt(7);
		summary.peakCount = cursor.getInt(8);
		summary.uploadState = cursor.getInt(9);
		summary.label = cursor.getString(10);

		// Return it
		return summary;
	}

	/**
	 * Read the record with the specified ID
	 * 
	 * @param id The record ID
	 * 
	 * @return The object read, or null if it doesn't exist
	 */
	private SensorSummary readById(final long id)
	{
		// Validate if we have a valid setup
		defineSchema();

		// Read table
		SQLiteDatabase database = null;
		// The same mode goes to openDatabase and closeDatabase so the pair match.
		final AccessMode mode = AccessMode.READ;
		Cursor cursor = null;
		try
		{
			// Open the database in read mode
			database = openDatabase(mode);
			// A null database leaves cursor null, and the method returns null as if no row exists.
			if (null != database)
			{
				// Query the table - break on first found
				cursor = database.query(tableName, null, "_id = ?",
						new String[] { String.valueOf(id) }, null, null, null,
						"1");
			}

			// Return first record
			return null != cursor && cursor.moveToFirst() ? readRow(cursor)
					: null;
		}
		catch (final Exception e)
		{
			// Errors are logged and swallowed, so a failed read looks the same to callers as a
			// missing row.
			Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
		}
		finally
		{
			// Close the cursor
			if (null != cursor)
			{
				// The cursor is closed before the database it came from.
				cursor.close();
			}

			// Close the database
			closeDatabase(database, mode);
		}

		// If we reached here, return null
		return null;
	}

	/**
	 * Delete all local records that are uploaded to the upload servers
	 */
	public void deleteUploaded(final SQLiteDatabase database)
	{
		// Validate if we have a valid setup
		defineSchema();

		// Delete all uploaded records
		if (null != database)
		{
			// The caller owns this database handle; it is neither opened nor closed here.
			try
			{
				// Only rows already in the UPLOADED state go; PENDING and NOT_UPLOADED rows stay
				// until their upload is confirmed.
				database.delete(
						tableName, 
						"uploaded = ?", 
						new String[] {	String.valueOf(UploadStatus.UPLOADED.ordinal()) });
			}
			catch (final Exception e)
			{
				Logger.log(TAG, "Database delete: " + e.toString(), Log.ERROR);
			}
		}
	}

	/**
	 * Delete all records from the table that are older than the specified
	 * time
	 * 
	 * @param timestamp The epoch timestamp in milliseconds that triggers
	 * the deletion
	 */
	public void deleteOlderThan(final SQLiteDatabase database,
			final long timestamp)
	{
		// Validate if we have a valid setup
		defineSchema();

		// Delete all records older than the timestamp
		if (null != database)
		{
			try
			{
				// Strict less-than keeps a row whose timestamp equals the cutoff. For example,
				// cutoff 1000 removes 999 and keeps 1000.
				database.delete(
						tableName, 
						"timestamp < ?", 
						new String[] { String.valueOf(timestamp) });
			}
			catch (final Exception e)
			{
				Logger.log(TAG, "Database delete: " + e.toString(), Log.ERROR);
			}
		}
	}

	/**
	 * Save data to the SQLite table
	 * 
	 * @param summary The sound record to store
	 */
	public void save(final SensorSummary summary)
	{
		// Validate if we have a valid setup
		defineSchema();

		// Write to table
		SQLiteDatabase database = null;
		final AccessMode mode = AccessMode.WRITE;
		try
		{
			// Values to move to the table
			final ContentValues values = new ContentValues();
			// Each value is written under the schema column named beside it, and must match the
			// position readRow reads it from. For example, meanX goes to lowFrequencySum at index
			// 2.
			values.put("timestamp", summary.timestamp);
			values.put("lowFrequencySum", summary.meanX);
			values.put("allFrequencySum", summary.meanY);
			values.put("highFrequencySum", summary.meanZ);
			values.put("isOnPhoneCall", summary.lowCount);
			values.put("isBluetoothOn", summary.midCount);
			values.put("isWiredHeadsetOn", summary.highCount);
			values.put("isMusicOn", summary.peakCount);
			values.put("uploaded", summary.uploadState);
			values.put("timeZone", summary.label);

			// Open the database in write mode
			database = openDatabase(mode);
			// If the database can't be opened, nothing is written and no error is logged.
			if (null != database)
			{
				// Create transaction and insert values
				database.beginTransaction();

				// Check if the row already exist
				if (summary.getId() == -1 || null == readById(summary.getId()))
				{
					// Insert new data point
					database.insertOrThrow(tableName, null, values);
				}
				else
				{
					// Update the existing data point
					database.update(
							tableName, 
							values, 
							"_id = ?", 
							new String[] { String.valueOf(summary.getId()) });
				}

				// Set the transaction as successful
				database.setTransactionSuccessful();
			}
		}
		catch (final Exception e)
		{
			Logger.log(TAG, "Database update: " + e.toString(), Log.ERROR);
		}
		finally
		{
			if (null != database)
			{
				// If setTransactionSuccessful was not reached, endTransaction rolls the insert or
				// update back.
				database.endTransaction();
			}

			// Close the database
			closeDatabase(database, mode);
		}
	}

	/**
	 * Set the upload state of all pending records
	 * 
	 * @param uploadStatus The upload state to set
	 */
	public void setUploadedStatus(final int uploadStatus)
	{
		// Update the table
		markUploaded(
				"uploaded = ?", 
				new String[] { String.valueOf(UploadStatus.PENDING.ordinal()) },
				uploadStatus);
	}

	/**
	 * Update upload state of data in the table
	 * 
	 * @param whereClause The where clause
	 * @param whereArgs The where arguments
	 * @param uploadStatus The target state 
	 */
	private void markUploaded(final String whereClause, 
			final String[] whereArgs, final int uploadStatus)
	{
		// Validate if we have a valid setup
		defineSchema();

		// Write to table
		SQLiteDatabase database = null;
		final AccessMode mode = AccessMode.WRITE;
		// The outer try covers opening the database; the inner one covers the write itself.
		try
		{
			// Open the database in write mode
			database = openDatabase(mode);
			if (null != database)
			{
				// Create transaction and insert values
				database.beginTransaction();

				try
				{
					// Value to write
					final ContentValues values = new ContentValues();
					// Only the upload state changes; the other columns of matching rows are left
					// alone.
					values.put("uploaded", uploadStatus);

					// Update records to the target state
					database.update(tableName, values, whereClause, whereArgs);

					// Set the transaction as successful
					database.setTransactionSuccessful();
				}
				catch (final Exception e)
				{
					// A failed update skips setTransactionSuccessful, so endTransaction below
					// rolls it back.
					Logger.log(TAG, "Database write: " + e.toString(),
							Log.ERROR);
				}
				finally
				{
					database.endTransaction();
				}
			}
		}
		catch (final Exception e)
		{
			Logger.log(TAG, "Database open for write: " + e.toString(),
					Log.ERROR);
		}
		finally
		{
			// Close the database
			closeDatabase(database, mode);
		}
	}
	/**
	 * Read all records from the table that are pending uploads
	 * 
	 * @param limit Not used
	 * 
	 * @return The list of samples to upload (but not yet sent)
	 */
	public List<SensorSummary> getPending(final int limit)
	{
		// Set all non uploaded data as pending
		markUploaded("uploaded = ?", new String[] { String.valueOf(UploadStatus.NOT_UPLOADED.ordinal()) },
				UploadStatus.PENDING.ordinal());

		// Validate if we have a valid setup
		defineSchema();

		// Read results
		SQLiteDatabase database = null;
		// Records are first moved from NOT_UPLOADED to PENDING, so this read sees those along with
		// any left PENDING by an earlier call.
		final AccessMode mode = AccessMode.READ;
		Cursor cursor = null;
		// Stays null when there are no pending rows or the read fails, so callers get null rather
		// than an empty list.
		List<SensorSummary> summaries = null;
		try
		{
			// Open the database in read mode
			database = openDatabase(mode);
			if (null != database)
			{
				// Newest records come first. Rows saved after the markUploaded step stay
				// NOT_UPLOADED until the next call.
				cursor = database.query(
						tableName, 
						null, 
						"uploaded = ?",
						new String[] { String.valueOf(UploadStatus.PENDING.ordinal()) }, 
						null,
						null, 
						"timestamp DESC",
						null);
			}

			// Return list of samples
			if (null != cursor && cursor.moveToFirst())
			{
				// Create the list
				summaries = new ArrayList<SensorSummary>();

				// While we have elements
				while (!cursor.isAfterLast())
				{
					// Read and append the row
					final SensorSummary summary = readRow(cursor);
					// Each row is read at the current position before the cursor moves, ending
					// once it passes the last row.
					summaries.add(summary);

					// Move the cursor to the next row
					cursor.moveToNext();
				}
			}
		}
		catch (final Exception e)
		{
			Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
		}
		finally
		{
			// Close the cursor
			if (null != cursor)
			{
				cursor.close();
			}

			// Close the database
			closeDatabase(database, mode);
		}

		// Return the pending records
		return summaries;
	}

	/**
	 * Define the schema used for the Sound table
	 */
	@Override
	public void defineSchema()
	{
		// Set the table name
		tableName = "Sound";

		// Set the columns
		columns.clear();
		columns.put("timestamp", "INTEGER");
		columns.put("lowFrequencySum", "REAL");
		columns.put("allFrequencySum", "REAL");
		columns.put("highFrequencySum", "REAL");
		columns.put("isOnPhoneCall", "INTEGER");
		columns.put("isBluetoothOn", "INTEGER");
		columns.put("isWiredHeadsetOn", "INTEGER");
		columns.put("isMusicOn", "INTEGER");
		columns.put("uploaded", "INTEGER");
                // readRow and save depend on this column order.
                columns.put("timeZone", "TEXT");
	}
}
