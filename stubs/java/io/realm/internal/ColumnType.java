// Stand-in for Realm's column types (see io.realm.Realm).
package io.realm.internal;

public enum ColumnType {
    STRING, INTEGER
}
