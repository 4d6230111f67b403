package unnamed;

/**
 * The lock a table takes on the database: shared for reads, exclusive for writes.
 */
public enum AccessMode {
    /**
     * DatabaseHelper opens the writable database in both modes, and only the lock differs.
     */
    READ,
    WRITE
}
