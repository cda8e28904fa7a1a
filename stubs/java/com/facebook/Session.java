// Stand-in for the Facebook SDK session (not served by any registry): no Facebook login exists, so there is never an active session.
package com.facebook;

public class Session {
    public static Session getActiveSession() {
        return null;
    }

    public boolean isClosed() {
        return true;
    }

    public void closeAndClearTokenInformation() {
    }
}
