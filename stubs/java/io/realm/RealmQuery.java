// Stand-in for Realm's RealmQuery (see Realm): equality conditions on string fields.
package io.realm;

import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String[]> conditions = new ArrayList<String[]>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Stores the field name without checking it, unlike Realm, which throws
     * IllegalArgumentException for a field the model lacks.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new String[] { fieldName, value });
        return this;
    }

    public E findFirst() {
        Table table = realm.getTable(clazz);
        rows: for (long i = 0; i < table.size(); i++) {
            for (String[] condition : conditions) {
                Object value = table.getRow(i).getString(table.getColumnIndex(condition[0]));
                if (value == null ? condition[1] != null : !value.equals(condition[1])) {
                    continue rows;
                }
            }
            return realm.get(clazz, table, i);
        }
        return null;
    }
}
