package unnamed;

/**
 * One answered survey.
 */
public class SummaryRecord extends BaseRecord {
    public long timestamp;
    public String mTurkID;
    public String surveyId;
    public long finishedTime;
    public long totalTimeToFinish;
    public long firstNotificationTime;
    public long lastNotificationTime;
    public int isValid;
    /**
     * Holds an UploadStatus ordinal, so the default 0 of a new record is NOT_UPLOADED.
     */
    public int uploaded;
    public String timeZone;
}
