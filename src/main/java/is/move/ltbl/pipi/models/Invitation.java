package is.move.ltbl.pipi.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A received invitation: its id, the room with its current members, and the inviting user.
 */
public class Invitation {

    /**
     * Reads one element of the received-invitations list: "invitation" holds the id, "group" and
     * "list" the room and its members, and "created_by" the inviter's profile.
     */
    public static Invitation fromJSON(JSONObject json) throws JSONException {
        Invitation inv = new Invitation();
        inv.id = json.getJSONObject("invitation").getString("id");
        inv.room = Room.fromJSON(json, json);
        inv.createdBy = User.fromJSON(json.getJSONObject("created_by"));
        return inv;
    }

    private String id;
    private Room room;
    private User createdBy;

    public String getId() {
        return id;
    }

    public Room getRoom() {
        return room;
    }

    public User getCreatedBy() {
        return createdBy;
    }
}
