package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * Upgrades the schema one version step at a time inside a single transaction, so a database
 * several versions behind replays every later step in order.
 */
class DatabaseMigration {

    /**
     * Migrates the SQLite database across different versions.
     */
    public static void migrate(SQLiteDatabase db, int oldVersion,
                               int newVersion) {
        // All steps share one transaction, so a partly applied upgrade is never committed.
        db.beginTransaction();
        try {
            int version = oldVersion;
            // Each case must advance version, otherwise this loop never ends.
            while (version != newVersion) {
                switch (version) {
                    case 1:
                        // V1 -> V2
                        version = 2;
                        break;
                    case 2:
                        // V2 -> V3
                        version = 3;
                        break;
                    case 3:
                        // V3 -> V4
                        version = 4;
                        break;
                    case 4:
                        // V4 -> V5
                        db.execSQL("ALTER TABLE " + new UserLocationTable().getTableName() + " ADD COLUMN locationUpdateRequested INTEGER");
                        db.execSQL("ALTER TABLE " + new UserLocationTable().getTableName() + " ADD COLUMN locationUpdateCompleted INTEGER");
                        version = 5;
                        break;
                    case 5:
                        // V5 -> V6
                        db.execSQL("ALTER TABLE " + new CustomerEventDao().getTableName() + " ADD COLUMN eventValue TEXT");
                        version = 6;
                        break;
                    // Versions 7 to 9 have no case, so the step from 6 lands directly on 10 and
                    // the default branch never sees them here.
                    case 6:
                        // V6 -> V10
                        version = 10;
                        break;
                    case 10:
                        // v10 -> v11, add cleanerOldTime column
                        db.execSQL("ALTER TABLE " + new UserTimersTable().getTableName() + " ADD COLUMN cleanerOldTime INTEGER");
                        version++;
                        break;
                    case 11:
                        // v11 -> v12, add timeZone columns
                        db.execSQL("ALTER TABLE " + new AccelTable().getTableName() + " ADD COLUMN timeZone TEXT");
                        db.execSQL("ALTER TABLE " + new ActivityDao().getTableName() + " ADD COLUMN timeZone TEXT");
                        db.execSQL("ALTER TABLE " + new CustomerEventDao().getTableName() + " ADD COLUMN timeZone TEXT");
                        db.execSQL("ALTER TABLE " + new GpsTable().getTableName() + " ADD COLUMN timeZone TEXT");
                        db.execSQL("ALTER TABLE " + new LightTable().getTableName() + " ADD COLUMN timeZone TEXT");
                        db.execSQL("ALTER TABLE " + new LogEntryTable().getTableName() + " ADD COLUMN timeZone TEXT");
                        db.execSQL("ALTER TABLE " + new QuestionTable().getTableName() + " ADD COLUMN timeZone TEXT");
                        db.execSQL("ALTER TABLE " + new ScreenStateTable().getTableName() + " ADD COLUMN timeZone TEXT");
                        db.execSQL("ALTER TABLE " + new SoundTable().getTableName() + " ADD COLUMN timeZone TEXT");
                        db.execSQL("ALTER TABLE " + new SurveyDao().getTableName() + " ADD COLUMN timeZone TEXT");

                        version++;
                        break;
                    case 12:
                        // v12 -> v13, add gyroTime column
                        db.execSQL("ALTER TABLE " + new UserTimersTable().getTableName() + " ADD COLUMN gyroTime INTEGER");
                        version++;
                        break;
                    case 13:
                        // v13 -> v14, add uploaded, timestamp, timeZone columns
                        db.execSQL("ALTER TABLE " + new DemographicTable().getTableName() + " ADD COLUMN uploaded INTEGER");
                        db.execSQL("ALTER TABLE " + new DemographicTable().getTableName() + " ADD COLUMN timestamp INTEGER");
                        db.execSQL("ALTER TABLE " + new DemographicTable().getTableName() + " ADD COLUMN timeZone TEXT");
                        version++;
                        break;
                    case 14:
                        // v14 -> v15, add other column
                        db.execSQL("ALTER TABLE " + new DemographicTable().getTableName() + " ADD COLUMN other TEXT");
                        version++;
                        break;

                    // Any version without a case, including one above newVersion, resets the
                    // schema and loses all stored rows.
                    default:
                        // Unknown version: drop and recreate all tables
                        version = newVersion;
                        DatabaseHelper.dropTables(db);
                        DatabaseHelper.createTables(db);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure in a step discards all tables and rebuilds them from the current schema,
            // so stored data is lost rather than left half migrated.
            DatabaseHelper.dropTables(db);
            DatabaseHelper.createTables(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
