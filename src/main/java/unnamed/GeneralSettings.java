package unnamed;

/**
 * The library's state flags, the single row of UserGeneralTable.
 */
public class GeneralSettings extends BaseRecord {
    /**
     * loadSettings creates this row when it is missing.
     */
    public int totalDays;
    public int running;
    public int rebooted;
    public int isUserIdUploaded;
    public int isDemographicInfoUploaded;
    public int isGoogleServicesEnabled;
    public int isWeightAdjustmentEnabled;
}
