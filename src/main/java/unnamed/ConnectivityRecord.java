package unnamed;

/**
 * The user's demographic answers.
 */
public class ConnectivityRecord extends BaseRecord {
    /**
     * storeConnectivity saves this record into DemographicTable.
     */
    public String age;
    public String location;
    public String language;
    public String ethnicity;
    public String gender;
    public String education;
    public String employment;
    public String marital;
    public String other;
    public int uploaded;
    public long timestamp;
    public String timeZone;
}
