/*
 * Defines the schema of the UserActivity table by setting the tableName and columns fields
 * inherited from BaseTable, and declares no read or write methods of its own.
 */
package unnamed;

class UserActivityTable extends BaseTable
{
    /**
     * The tag for logging
     */
    private static final String TAG = UserActivityTable.class.getName();

    /**
     * Clears columns first, so each call rebuilds the column set from scratch and drops entries
     * left by an earlier call.
     */
    @Override
    protected void defineSchema()
    {
        // Set the table name
        tableName = "UserActivity";

        // Set the columns
        columns.clear();
        columns.put("activityStillAP", "REAL");
        columns.put("activityOnFootAP", "REAL");
        columns.put("activityOnBicycleAP", "REAL");
        columns.put("activityInVehicleAP", "REAL");
        columns.put("activityInVehicleLongAP", "REAL");
        columns.put("currentActivityType", "INTEGER");
        columns.put("previousActivityType", "INTEGER");
        columns.put("countdownToLocUpdate", "INTEGER");
        columns.put("lastActRecTime", "INTEGER");

        // The only TEXT column in this table; every other column is REAL or INTEGER.
        columns.put("activitiesMap", "TEXT");

        //exercise detection
        columns.put("exerciseTrigger", "INTEGER");
        columns.put("exerciseFastAP", "REAL");
        columns.put("exerciseSlowAP", "REAL");
        columns.put("exerciseReboundAP", "REAL");

    }
}
