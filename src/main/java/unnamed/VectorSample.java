package unnamed;

/**
 * One accelerometer or gyroscope sample.
 */
public class VectorSample extends BaseRecord {
    public long timestamp;
    public double x;
    public double y;
    public double z;
    /**
     * uploadState starts at 0 and label at null on a new record.
     */
    public int uploadState;
    public String label;
}
