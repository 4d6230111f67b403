package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy class for serializing a user Demographic object from/to a SQLite
 * table.
 */
public class DemographicTable extends BaseTable
{
	/** The tag for logging */
	private final static String TAG = DemographicTable.class.getName();

	/**
	 * Read a single row (from the current cursor position)
	 * 
	 * @param cursor The cursor to read data from
	 * 
	 * @return The object read
	 */
	private ConnectivityRecord readRow(final Cursor cursor)
	{
		// The row to read
		final ConnectivityRecord demographic = new ConnectivityRecord();

		// Read row into the object
		demographic.setId(cursor.getLong(0));
		// Index 1 onward follows the defineSchema order after _id. The columns added by the
		// migration come in another order on an upgraded database, so they are read by name.
		demographic.age = cursor.getString(1);
		demographic.location = cursor.getString(2);
		demographic.language = cursor.getString(3);
		demographic.ethnicity = cursor.getString(4);
		demographic.gender = cursor.getString(5);
		demographic.education = cursor.getString(6);
		demographic.employment = cursor.getString(7);
		demographic.marital = cursor.getString(8);
		demographic.other = cursor.getString(cursor.getColumnIndex("other"));
		demographic.uploaded = cursor.getInt(cursor.getColumnIndex("uploaded"));
		demographic.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                demographic.timeZone = cursor.getString(cursor.getColumnIndex("timeZone"));

		// Return it
		return demographic;
	}

	/**
	 * Read the record with the specified ID
	 * 
	 * @param id The record ID
	 * 
	 * @return The object read, or null if it doesn't exist
	 */
	private ConnectivityRecord readById(final long id)
	{
		// Validate if we have a valid setup
		defineSchema();

		// Read table
		SQLiteDatabase database = null;
		// The access mode is shared with closeDatabase so the open and close calls pair up.
		final AccessMode mode = AccessMode.READ;
		Cursor cursor = null;
		try
		{
			// Open the database in read mode
			database = openDatabase(mode);
			if (null != database)
			{
				// The limit of "1" stops the query after the first match on _id.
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
			// A failure is logged and reported to the caller as a null row.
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
			try
			{
				// The caller owns this database handle and must close it.
				database.delete(
						tableName,
						"uploaded = ?",
						new String[] { String.valueOf(UploadStatus.UPLOADED
								.ordinal()) });
			}
			catch (final Exception e)
			{
				Logger.log(TAG, "Database delete: " + e.toString(), Log.ERROR);
			}
		}
	}

	/**
	 * Delete all records from the table that are older than the specified time
	 * 
	 * @param timestamp
	 *            The epoch timestamp in milliseconds that triggers the deletion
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
				// Rows exactly at the cutoff are kept.
				database.delete(tableName,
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
	 * @param demographics
	 *            The demographic record to store
	 */
	public void save(final ConnectivityRecord demographics)
	{
		// Validate if we have a valid setup
		defineSchema();

		// Write to table
		SQLiteDatabase database = null;
		final AccessMode mode = AccessMode.WRITE;
		try
		{
			// Construct the values to push
			final ContentValues values = new ContentValues();
			// Null or empty text fields are left out of the values. An insert then leaves them
			// unset, and an update keeps what the row already holds.
			if (demographics.age != null && !demographics.age.isEmpty())
				values.put("age", demographics.age);
			if (demographics.location != null && !demographics.location.isEmpty())
				values.put("location", demographics.location);
			if (demographics.language != null && !demographics.language.isEmpty())
				values.put("language", demographics.language);
			if (demographics.ethnicity != null && !demographics.ethnicity.isEmpty())
				values.put("ethnicity", demographics.ethnicity);
			if (demographics.gender != null && !demographics.gender.isEmpty())
				values.put("gender", demographics.gender);
			if (demographics.education != null && !demographics.education.isEmpty())
				values.put("education", demographics.education);
			if (demographics.employment != null && !demographics.employment.isEmpty())
				values.put("employment", demographics.employment);
			if (demographics.marital != null && !demographics.marital.isEmpty())
				values.put("marital", demographics.marital);
			if (demographics.other != null && !demographics.other.isEmpty())
				values.put("other", demographics.other);
			// These three are always put, so values holds at least 3 entries whatever the
			// demographic fields contain.
			values.put("uploaded", demographics.uploaded);
			values.put("timestamp", demographics.timestamp);
			values.put("timeZone", demographics.timeZone);

			// More than 3 means at least one demographic text field was added. For example, a
			// record with only gender set gives 4 values and is saved, while an all-empty one
			// gives 3 and is rejected.
			if (values.size() > 3) //if some one field has non-null value added, then proceed to save record
			{

				// Open the database in write mode
				database = openDatabase(mode);
				if (null != database)
				{
					// Create transaction and insert values
					database.beginTransaction();

					// Check if the row already exist
					if (demographics.getId() == -1
							|| null == readById(demographics.getId()))
					{
						// Insert new data point
						database.insertOrThrow(tableName, null, values);
					}
					else
					{
						// Update the existing data point
						database.update(tableName, values, "_id = ?",
								new String[] { String.valueOf(demographics
										.getId()) });
					}

					// Set the transaction as successful
					database.setTransactionSuccessful();
				}
				else
				{
					// This runs when openDatabase returns null.
					Log.e("Demographics",
							"Failed to save Demographics, Acme library not initialized");    // Library is not yet initialized
				}
			}
			else
			{
				Log.e("Demographics",
						"Failed to save Demographics, invalid Demographics provided");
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
				// Without setTransactionSuccessful, the transaction is rolled back here.
				database.endTransaction();
			}

			// Close the database
			closeDatabase(database, mode);
		}
	}

	/**
	 * Set the upload state of all pending records
	 * 
	 * @param uploadStatus
	 *            The upload state to set
	 */
	public void setUploadedStatus(final int uploadStatus)
	{
		// Update the table
		markUploaded("uploaded = ?",
				new String[] { String.valueOf(UploadStatus.PENDING.ordinal()) },
				uploadStatus);
	}

	/**
	 * Update upload state of data in the table
	 * 
	 * @param whereClause
	 *            The where clause
	 * @param whereArgs
	 *            The where arguments
	 * @param uploadStatus
	 *            The target state
	 */
	private void markUploaded(final String whereClause,
			final String[] whereArgs, final int uploadStatus)
	{
		// Validate if we have a valid setup
		defineSchema();

		// Write to table
		SQLiteDatabase database = null;
		final AccessMode mode = AccessMode.WRITE;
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
					// Only the uploaded column is changed on matching rows.
					values.put("uploaded", uploadStatus);

					// Update records to the target state
					database.update(tableName, values, whereClause, whereArgs);

					// Set the transaction as successful
					database.setTransactionSuccessful();
				}
				catch (final Exception e)
				{
					// The update failed, so the transaction is rolled back in the finally block.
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
			// This catches failures in opening the database or starting the transaction.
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
	 * @param limit
	 *            Not used
	 * 
	 * @return The list of samples to upload (but not yet sent)
	 */
	public List<ConnectivityRecord> getPending(final int limit)
	{
		// Set all non uploaded data as pending
		markUploaded("uploaded = ?",
				new String[] { String.valueOf(UploadStatus.NOT_UPLOADED
						.ordinal()) }, UploadStatus.PENDING.ordinal());

		// Validate if we have a valid setup
		defineSchema();

		// Read results
		SQLiteDatabase database = null;
		final AccessMode mode = AccessMode.READ;
		Cursor cursor = null;
		// Remains null if nothing is pending or the read fails.
		List<ConnectivityRecord> demographics = null;
		try
		{
			// Open the database in read mode
			database = openDatabase(mode);
			if (null != database)
			{
				// Only PENDING rows are read, newest first, after NOT_UPLOADED rows have been
				// moved into that state above.
				cursor = database
						.query(tableName, null, "uploaded = ?",
								new String[] { String
										.valueOf(UploadStatus.PENDING.ordinal()) },
								null, null, "timestamp DESC", null);
			}

			// Return list of samples
			if (null != cursor && cursor.moveToFirst())
			{
				// Create the list
				demographics = new ArrayList<ConnectivityRecord>();

				// While we have elements
				while (!cursor.isAfterLast())
				{
					// Read and append the row
					final ConnectivityRecord dem = readRow(cursor);
					// Rows are appended in cursor order, so the list stays sorted by timestamp
					// descending.
					demographics.add(dem);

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
		return demographics;
	}

	/**
	 * Define the schema used for the Demographics table
	 */
	@Override
	protected void defineSchema()
	{
		// Set the table name
		tableName = "UserDemographic";

		// Set the columns
		columns.clear();
		// readRow's indices 1 to 8 follow this order.
		columns.put("age", "TEXT");
		columns.put("location", "TEXT");
		columns.put("language", "TEXT");
		columns.put("ethnicity", "TEXT");
		columns.put("gender", "TEXT");
		columns.put("education", "TEXT");
		columns.put("employment", "TEXT");
		columns.put("marital", "TEXT");
		columns.put("other", "TEXT");
		columns.put("uploaded", "INTEGER");
		columns.put("timestamp", "INTEGER");
                columns.put("timeZone", "TEXT");
	}
}
