package unnamed;

/**
 * One log entry kept for upload; type is the level and label the formatted time.
 */
public class LogEntry extends BaseRecord {
    /**
     * If this record is uploaded, toJson uses each public field name as its JSON key.
     */
    public long timestamp;
    public String tag;
    public String message;
    public String type;
    public int uploadState;
    public String label;
}
