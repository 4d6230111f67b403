package unnamed;

/**
 * One screen state sample.
 */
public class CounterRecord extends BaseRecord {
    /**
     * If this record is uploaded, toJson uses each public field name as its JSON key.
     */
    public long timestamp;
    public int count;
    public int uploadState;
    public String label;
}
