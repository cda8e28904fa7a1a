/*
 * Maps RoomFootPrint objects onto rows of the Realm table "class_RoomFootPrint", which has a
 * string primary key roomId and an integer timestamp. initTable creates that schema, and
 * validateTable checks an existing table and records the column positions that every getter and
 * setter reads. So validateTable has to run before any accessor is used. The JSON, stream and copy
 * paths either find a row by primary key or create one, then write values through the setters.
 * equals and hashCode identify a proxy by Realm path, table name and row index, not by its field
 * values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import is.move.ltbl.pipi.models.RoomFootPrint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomFootPrintRealmProxy extends RoomFootPrint {
    /**
     * Column positions written by validateTable; until it runs they keep the static default 0.
     */
    private static long INDEX_ROOMID;
    private static long INDEX_TIMESTAMP;
    /**
     * Field names in column order, wrapped as unmodifiable so callers of getFieldNames cannot
     * change them.
     */
    private static final List<String> FIELD_NAMES;
    static {
        final List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("roomId");
        fieldNames.add("timestamp");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Each accessor first calls realm.checkIfValid, then reads or writes the row cell at the
     * column position that validateTable recorded.
     */
    @Override
    public String getRoomId() {
        realm.checkIfValid();
        return row.getString(INDEX_ROOMID);
    }

    @Override
    public void setRoomId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ROOMID, value);
    }

    @Override
    public long getTimestamp() {
        realm.checkIfValid();
        return row.getLong(INDEX_TIMESTAMP);
    }

    @Override
    public void setTimestamp(long value) {
        realm.checkIfValid();
        row.setLong(INDEX_TIMESTAMP, value);
    }

    /**
     * Builds the schema only when the table is absent; an existing table is returned as it is,
     * with no checks, since validateTable does those.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RoomFootPrint")) {
            Table table = transaction.getTable("class_RoomFootPrint");
            table.addColumn(ColumnType.STRING, "roomId");
            table.addColumn(ColumnType.INTEGER, "timestamp");
            // roomId is made both indexed and the primary key, and validateTable later requires
            // both.
            table.setIndex(table.getColumnIndex("roomId"));
            table.setPrimaryKey("roomId");
            return table;
        }
        return transaction.getTable("class_RoomFootPrint");
    }

    /**
     * A missing table raises RealmMigrationNeededException, while a table with the wrong shape
     * raises IllegalStateException.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RoomFootPrint")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The RoomFootPrint class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_RoomFootPrint");
        // Requires exactly two columns, so an extra column fails even when roomId and timestamp
        // are both present.
        if (table.getColumnCount() != 2) {
            throw new IllegalStateException("Column count does not match");
        }
        // Maps column name to type for both columns, so the checks below match columns by name
        // rather than by position.
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        for (long i = 0; i < 2; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        if (!columnTypes.containsKey("roomId")) {
            throw new IllegalStateException("Missing column 'roomId'");
        }
        if (columnTypes.get("roomId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'roomId'");
        }
        if (table.getPrimaryKey() != table.getColumnIndex("roomId")) {
            throw new IllegalStateException("Primary key not defined for field 'roomId'");
        }
        if (!table.hasIndex(table.getColumnIndex("roomId"))) {
            throw new IllegalStateException("Index not defined for field 'roomId'");
        }
        if (!columnTypes.containsKey("timestamp")) {
            throw new IllegalStateException("Missing column 'timestamp'");
        }
        if (columnTypes.get("timestamp") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'long' for column 'timestamp'");
        }

        // Rebuilt from scratch on each call, with one entry per name in FIELD_NAMES; an index of
        // -1 means the name has no column.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type RoomFootPrint");
            }
            columnIndices.put(fieldName, index);
        }

        // The accessors use these cached positions instead of looking up names on each access.
        INDEX_ROOMID = table.getColumnIndex("roomId");
        INDEX_TIMESTAMP = table.getColumnIndex("timestamp");
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Stays null until validateTable has run.
     */
    private static Map<String, Long> columnIndices;

    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * With update true and a non-null roomId, the method looks up an existing row by primary key
     * and wraps it in a new proxy; otherwise it creates a new object. JSONObject.isNull is true
     * for absent keys too, so a missing or null key leaves that field unchanged. For example, with
     * update true and {"roomId":"a","timestamp":5}, when row "a" exists only its timestamp becomes
     * 5; when it does not, a new row gets "a" and 5.
     */
    public static RoomFootPrint createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
            throws JSONException {
        RoomFootPrint obj = null;
        if (update) {
            Table table = realm.getTable(RoomFootPrint.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (!json.isNull("roomId")) {
                long rowIndex = table.findFirstString(pkColumnIndex, json.getString("roomId"));
                if (rowIndex != -1) {
                    obj = new RoomFootPrintRealmProxy();
                    obj.realm = realm;
                    obj.row = table.getRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            obj = realm.createObject(RoomFootPrint.class);
        }
        if (!json.isNull("roomId")) {
            obj.setRoomId(json.getString("roomId"));
        }
        if (!json.isNull("timestamp")) {
            obj.setTimestamp(json.getLong("timestamp"));
        }
        return obj;
    }

    /**
     * Always creates a new object, with no lookup by primary key. Null values and unknown names
     * are skipped, so a field left out keeps its default.
     */
    public static RoomFootPrint createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        RoomFootPrint obj = realm.createObject(RoomFootPrint.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("roomId")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setRoomId(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("timestamp")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setTimestamp(reader.nextLong());
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object that already belongs to a Realm with the same path is returned unchanged. With
     * update true, a null roomId throws IllegalArgumentException. A matching row is updated in
     * place and recorded in cache, and a missing row falls back to copy.
     */
    public static RoomFootPrint copyOrUpdate(Realm realm, RoomFootPrint object, boolean update, Map<RealmObject,
            RealmObject> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        RoomFootPrint realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(RoomFootPrint.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (object.getRoomId() == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            long rowIndex = table.findFirstString(pkColumnIndex, object.getRoomId());
            if (rowIndex != -1) {
                realmObject = new RoomFootPrintRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
                cache.put(object, realmObject);
            } else {
                canUpdate = false;
            }
        }
        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    public static RoomFootPrint copy(Realm realm, RoomFootPrint newObject, boolean update, Map<RealmObject,
            RealmObject> cache) {
        // The row is created with the key value, and then roomId is written again, with a null key
        // stored as "".
        RoomFootPrint realmObject = realm.createObject(RoomFootPrint.class, newObject.getRoomId());
        cache.put(newObject, realmObject);
        realmObject.setRoomId(newObject.getRoomId() != null ? newObject.getRoomId() : "");
        realmObject.setTimestamp(newObject.getTimestamp());
        return realmObject;
    }

    /**
     * Only timestamp is written, because roomId already matched the row found by its key.
     */
    static RoomFootPrint update(Realm realm, RoomFootPrint realmObject, RoomFootPrint newObject,
            Map<RealmObject, RealmObject> cache) {
        realmObject.setTimestamp(newObject.getTimestamp());
        return realmObject;
    }

    @Override
    public String toString() {
        // A proxy for roomId "r1" with timestamp 42 prints as "RoomFootPrint =
        // [{roomId:r1},{timestamp:42}]".
        if (!isValid()) return "Invalid object";
        StringBuilder stringBuilder = new StringBuilder("RoomFootPrint = [");
        stringBuilder.append("{roomId:");
        stringBuilder.append(getRoomId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timestamp:");
        stringBuilder.append(getTimestamp());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Combines the Realm path, table name and row index, the same three values equals
        // compares, so equal proxies hash alike.
        int result = 17;
        String realmName = realm.getPath();
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        String tableName = row.getTable().getName();
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        long rowIndex = row.getIndex();
        // Folds the 64-bit row index into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two proxies for the same row in the same Realm are equal whatever their field values; a
        // proxy is never equal to a different class.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RoomFootPrintRealmProxy aRoomFootPrint = (RoomFootPrintRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aRoomFootPrint.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aRoomFootPrint.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aRoomFootPrint.row.getIndex()) return false;

        return true;
    }

}
