// Stand-in for Realm's row accessor (see io.realm.Realm): reads and writes one row of a table.
package io.realm.internal;

/**
 * Each cell is kept in the table's Java row list and guarded by the table's lock, whereas Realm
 * keeps rows in its native store.
 */
public class Row {
    private final Table table;
    private final long index;

    Row(Table table, long index) {
        this.table = table;
        this.index = index;
    }

    public Table getTable() {
        return table;
    }

    public long getIndex() {
        return index;
    }

    public void set(long column, Object value) {
        synchronized (table) {
            table.rows.get((int) index)[(int) column] = value;
        }
    }

    private Object get(long column) {
        synchronized (table) {
            return table.rows.get((int) index)[(int) column];
        }
    }

    public String getString(long column) {
        return (String) get(column);
    }

    public void setString(long column, String value) {
        set(column, value);
    }

    public long getLong(long column) {
        return (Long) get(column);
    }

    public void setLong(long column, long value) {
        set(column, value);
    }
}
