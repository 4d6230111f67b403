package unnamed;

/**
 * One event recorded by the application.
 */
public class CustomerEvent extends BaseRecord {
    /**
     * DatabaseGateway.storeEvent saves this into CustomerEventDao, whose pending rows go out as
     * EVENT.
     */
    public String eventName;
    public String extraInfo;
    public String eventValue;
    public long timestamp;
    public int uploaded;
    public String timeZone;
}
