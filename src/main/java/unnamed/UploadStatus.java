package unnamed;

/**
 * Upload state of a stored row. The ordinal is what the uploaded column holds, so a new record
 * (0) is NOT_UPLOADED.
 */
public enum UploadStatus {
    /**
     * Keep this order: stored rows hold ordinals, so reordering changes what they mean.
     */
    NOT_UPLOADED,
    PENDING,
    UPLOADED
}
