package unnamed;

/**
 * One activity recognition result.
 */
public class EventRecord extends BaseRecord {
    /**
     * ActivityRecognitionService sets timestamp to the result time, label to that time formatted,
     * and payload to the NAME:confidence pairs.
     */
    public long timestamp;
    public String payload;
    public int uploadState;
    public String label;
}
