package unnamed;

import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An abstract class that supports database access mechanics and
 * schema definition for tables. Subclasses define the table name
 * and columns, from which the table creation statement is built.
 */
abstract class BaseTable {
    protected static final String[] encodedKeys = {
            "PLACEHOLDER_KEY1",
            "PLACEHOLDER_KEY2",
            "PLACEHOLDER_KEY3",
            "PLACEHOLDER_KEY4",
            "PLACEHOLDER_KEY5",
            "PLACEHOLDER_KEY6"};

    protected String tableName = "";
    protected LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();

    protected abstract void defineSchema();

    protected SQLiteDatabase openDatabase(AccessMode accessMode) {
        return DatabaseHelper.openDatabase("", accessMode);
    }

    protected void closeDatabase(SQLiteDatabase db, AccessMode accessMode) {
        DatabaseHelper.releaseLock(accessMode);
    }

    /**
     * Fills tableName on first use only; an instance read before this holds the empty string.
     */
    public String getTableName() {
        if (tableName.isEmpty()) {
            defineSchema();
        }

        return tableName;
    }

    /**
     * Re-runs defineSchema so the statement always reflects the current column map. The
     * LinkedHashMap keeps insertion order, so columns are created in the order defineSchema puts
     * them, after _id.
     */
    public String createTableSql() {
        defineSchema();
        Iterator<Map.Entry<String, String>> i = columns.entrySet().iterator();
        StringBuilder columnsSql = new StringBuilder();
        while (i.hasNext()) {
            Map.Entry<String, String> column = i.next();
            columnsSql.append(column.getKey()).append(" ") // name of column
                    .append(column.getValue());

            if (i.hasNext()) {
                columnsSql.append(", ");
            }
        }
        // _id is always column 0, which the cursorToRecord methods rely on when reading by index.
        return "CREATE TABLE " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + columnsSql.toString()
                + ");";
    }

}
