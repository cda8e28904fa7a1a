package is.move.ltbl.pipi.models;

import io.realm.RealmObject;

/**
 * When the current user last saw a room's activity; kept in Realm, one per room.
 */
public class RoomFootPrint extends RealmObject {
    private String roomId;
    private long timestamp;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
