package unnamed;

/**
 * Base of the stored records: the row id, -1 until the record is stored.
 */
public class BaseRecord {
    /**
     * The id is private, so PacketBuilder's field reflection never uploads it.
     */
    private long id = -1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
