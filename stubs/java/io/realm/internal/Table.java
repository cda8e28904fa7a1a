// Stand-in for Realm's table (see io.realm.Realm): named typed columns, rows of values, one primary key.
package io.realm.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Table implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<ColumnType> columnTypes = new ArrayList<ColumnType>();
    private final Set<Long> indexed = new HashSet<Long>();
    private long primaryKey = -1;
    final List<Object[]> rows = new ArrayList<Object[]>();

    Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(ColumnType type, String name) {
        columnNames.add(name);
        columnTypes.add(type);
        return columnNames.size() - 1;
    }

    public long getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(long index) {
        return columnNames.get((int) index);
    }

    public ColumnType getColumnType(long index) {
        return columnTypes.get((int) index);
    }

    public long getColumnIndex(String name) {
        return columnNames.indexOf(name);
    }

    /**
     * Only records the column in this stub; no search index is built as in Realm.
     */
    public void setIndex(long column) {
        indexed.add(column);
    }

    public boolean hasIndex(long column) {
        return indexed.contains(column);
    }

    /**
     * Neither this nor addEmptyRow checks that key values are unique, unlike Realm, which rejects
     * a duplicate primary key.
     */
    public void setPrimaryKey(String column) {
        primaryKey = getColumnIndex(column);
    }

    public long getPrimaryKey() {
        return primaryKey;
    }

    public synchronized long size() {
        return rows.size();
    }

    public synchronized long addEmptyRow() {
        Object[] values = new Object[columnNames.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = columnTypes.get(i) == ColumnType.INTEGER ? (Object) 0L : "";
        }
        rows.add(values);
        return rows.size() - 1;
    }

    /** The first row whose column holds the value, or -1. */
    public synchronized long findFirstString(long column, String value) {
        for (int i = 0; i < rows.size(); i++) {
            if (value.equals(rows.get(i)[(int) column])) {
                return i;
            }
        }
        return -1;
    }

    private synchronized void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.defaultWriteObject();
    }

    public Row getRow(long index) {
        return new Row(this, index);
    }
}
