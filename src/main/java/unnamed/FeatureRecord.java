package unnamed;

/**
 * One answer of a survey. The text id is the question's own, beside the row id.
 */
public class FeatureRecord extends BaseRecord {
    public long timestamp;
    /**
     * QuestionTable.findBySurveyTimestamp matches this against a survey's timestamp, which nests
     * the answers under their survey in the upload.
     */
    public long surveyTimestamp;
    public String type;
    public String id;
    public String response;
    public int pageNum;
    public long timeToFinishPage;
    public int orderOnPage;
    public int uploadState;
    public String timeZone;
}
