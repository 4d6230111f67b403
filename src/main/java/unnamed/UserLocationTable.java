package unnamed;

/**
 * Only the schema of the UserLocation table is defined here; there are no row readers or writers.
 */
class UserLocationTable extends BaseTable
{
    @Override
    protected void defineSchema()
    {
        tableName = "UserLocation";

        // Cleared first so only these two columns make up the schema.
        columns.clear();
        columns.put("locationUpdateRequested", "INTEGER");
        columns.put("locationUpdateCompleted", "INTEGER");
    }
}
