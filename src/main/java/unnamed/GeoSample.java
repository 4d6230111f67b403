package unnamed;

/**
 * One position sample.
 */
public class GeoSample extends BaseRecord {
    /**
     * If this record is uploaded, toJson uses each public field name as its JSON key.
     */
    public long timestamp;
    public double latitude;
    public double longitude;
    public double accuracy;
    public String provider;
    public int uploadState;
    public String label;
}
