// Stand-in for the Realm database (its old API is served by no registry): every instance in the
// process shares the same tables, which a commit writes to the app's files folder as "default.realm".
package io.realm;

import android.content.Context;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Realm {
    private static final Map<String, HashMap<String, Table>> stores = new HashMap<String, HashMap<String, Table>>();

    private final String path;
    private final HashMap<String, Table> tables;
    private boolean closed;

    private Realm(String path, HashMap<String, Table> tables) {
        this.path = path;
        this.tables = tables;
    }

    static File getFile(Context context) {
        return new File(context.getFilesDir(), "default.realm");
    }

    @SuppressWarnings("unchecked")
    public static Realm getInstance(Context context) {
        File file = getFile(context);
        String path = file.getAbsolutePath();
        synchronized (stores) {
            HashMap<String, Table> tables = stores.get(path);
            if (tables == null) {
                tables = new HashMap<String, Table>();
                if (file.exists()) {
                    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                        tables = (HashMap<String, Table>) in.readObject();
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot read " + path, e);
                    }
                }
                stores.put(path, tables);
            }
            return new Realm(path, tables);
        }
    }

    public static boolean deleteRealmFile(Context context) {
        File file = getFile(context);
        synchronized (stores) {
            stores.remove(file.getAbsolutePath());
        }
        return !file.exists() || file.delete();
    }

    public String getPath() {
        return path;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    /**
     * Only checks that the instance is open in this stub. Realm also takes the write lock here,
     * and it throws IllegalStateException when a transaction is already open.
     */
    public void beginTransaction() {
        checkIfValid();
    }

    /**
     * Writes every table to the file whether or not a transaction was begun, unlike Realm, which
     * throws IllegalStateException when no transaction is open.
     */
    public void commitTransaction() {
        checkIfValid();
        synchronized (stores) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
                out.writeObject(tables);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot write " + path, e);
            }
        }
    }

    public void close() {
        closed = true;
    }

    /** The model's table, built and checked by its generated proxy (initTable, validateTable). */
    Table getTable(Class<?> clazz) {
        checkIfValid();
        ImplicitTransaction transaction = new ImplicitTransaction(path, tables);
        try {
            Class<?> proxy = proxyClass(clazz);
            Table table = (Table) proxy.getMethod("initTable", ImplicitTransaction.class).invoke(null, transaction);
            proxy.getMethod("validateTable", ImplicitTransaction.class).invoke(null, transaction);
            return table;
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " is not part of this Realm", e);
        }
    }

    private static Class<?> proxyClass(Class<?> clazz) throws ClassNotFoundException {
        return Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy");
    }

    <E extends RealmObject> E get(Class<E> clazz, Table table, long rowIndex) {
        try {
            E object = clazz.cast(proxyClass(clazz).getDeclaredConstructor().newInstance());
            object.realm = this;
            object.row = table.getRow(rowIndex);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " is not part of this Realm", e);
        }
    }

    /**
     * Works outside a transaction in this stub, unlike Realm, which throws IllegalStateException.
     * Because all instances share the tables, the new row is seen by every instance before any
     * commit.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        Table table = getTable(clazz);
        return get(clazz, table, table.addEmptyRow());
    }

    <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        Table table = getTable(clazz);
        long row = table.addEmptyRow();
        table.getRow(row).set(table.getPrimaryKey(), primaryKey);
        return get(clazz, table, row);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz);
    }
}
