package unnamed;

/**
 * The library's timers, the single row of UserTimersTable.
 */
public class IdentityRecord extends BaseRecord {
    /**
     * ServiceCheckTask sets lastUpdate at the start of each round.
     */
    public long lastUpdate;
    public long cleanerOldTime;
    public long gyroTime;
}
