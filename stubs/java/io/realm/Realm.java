// Stand-in for the Realm database (its old API is served by no registry): the database lives in
// the app's files folder as "default.realm".
package io.realm;

import android.content.Context;

import java.io.File;

public class Realm {
    static File getFile(Context context) {
        return new File(context.getFilesDir(), "default.realm");
    }

    public static boolean deleteRealmFile(Context context) {
        File file = getFile(context);
        return !file.exists() || file.delete();
    }
}
