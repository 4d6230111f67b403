package unnamed;

/**
 * One sound sample: three band powers and four audio routing flags.
 */
public class SensorSummary extends BaseRecord {
    public long timestamp;
    public double meanX;
    public double meanY;
    public double meanZ;
    public int lowCount;
    public int midCount;
    public int highCount;
    public int peakCount;
    /**
     * uploadState starts at 0 and label at null on a new record.
     */
    public int uploadState;
    public String label;
}
