// Stand-in for the Realm database (not served by any registry for this old API).
package io.realm;

import android.content.Context;

public class Realm {
    public static boolean deleteRealmFile(Context context) {
        return true;
    }
}
