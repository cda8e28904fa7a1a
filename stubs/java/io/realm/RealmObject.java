// Stand-in for Realm's RealmObject (see Realm): a managed object is a proxy bound to a row of its Realm.
package io.realm;

import io.realm.internal.Row;

public abstract class RealmObject {
    protected Realm realm;
    protected Row row;

    public boolean isValid() {
        return row != null;
    }
}
