package unnamed;

/**
 * Stores one row per accelerometer sample: GyroTable's layout and logic under its own table name.
 */
public class AccelTable extends GyroTable
{
    @Override
    public void defineSchema()
    {
        // super runs first so that its table name is replaced here rather than kept.
        super.defineSchema();
        tableName = "Accel";
    }
}
