package unnamed;

/**
 * One light sample.
 */
public class ValueRecord extends BaseRecord {
    public long timestamp;
    public double value;
    /**
     * uploadState starts at 0 and label at null on a new record.
     */
    public int uploadState;
    public String label;
}
