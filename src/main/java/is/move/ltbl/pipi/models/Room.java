/*
 * Holds one group parsed from JSON, plus an optional list of its members built from a separate
 * members object. Both fromJSON overloads end in the two-argument one, and the rest is getters and
 * setters.
 */
package is.move.ltbl.pipi.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room {

    /**
     * Reads the nested "group" object. id, created_at, created_by, last_activity_at, name, nphotos
     * and nmembers are required and throw JSONException when missing, while image is optional.
     * Members are read only when membersJson has a list wrapper, and each element must be an
     * object, since getJSONObject throws on a null entry.
     */
    public static Room fromJSON(JSONObject json, JSONObject membersJson) throws JSONException {
        JSONObject group = json.getJSONObject("group");
        Room g = new Room();
        g.id = group.getString("id");
        g.createdAt = group.getLong("created_at");
        g.createdBy = group.getString("created_by");
        g.lastActivityAt = group.getLong("last_activity_at");
        g.name = group.getString("name");
        g.nphotos = group.getInt("nphotos");
        g.nmembers = group.getInt("nmembers");
        if (group.has("image")) {
            // Kept as raw JSON, like Photo's images.
            g.coverImage = group.getJSONObject("image");
        } else {
            g.coverImage = null;
        }
        if (membersJson != null && membersJson.has("list")) {
            List<User> members = new ArrayList<User>();
            JSONArray elements = membersJson.getJSONObject("list").getJSONArray("elements");
            int nelements = elements.length();
            for (int i = 0; i < nelements; i++) {
                members.add(User.fromJSON(elements.getJSONObject(i)));
            }
            g.members = members;
        } else {
            // null means members were not supplied, which differs from an empty list; nmembers is
            // the server's count and is not derived from this list.
            g.members = null;
        }
        return g;
    }

    /**
     * Gives a Room whose members are null.
     */
    public static Room fromJSON(JSONObject json) throws JSONException {
        return fromJSON(json, null);
    }

    private String id;
    private String name;
    private int nphotos;
    private int nmembers;
    private JSONObject coverImage;
    private List<User> members;
    private long createdAt;
    private String createdBy;
    private long lastActivityAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setLastActivityAt(long lastActivityAt) {
        this.lastActivityAt = lastActivityAt;
    }

    public long getLastActivityAt() {
        return lastActivityAt;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNphotos() {
        return nphotos;
    }

    public void setNphotos(int nphotos) {
        this.nphotos = nphotos;
    }

    public int getNmembers() {
        return nmembers;
    }

    public void setNmembers(int nmembers) {
        this.nmembers = nmembers;
    }

    public JSONObject getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(JSONObject coverImage) {
        this.coverImage = coverImage;
    }

    public List<User> getMembers() {
        return members;
    }

    public void setMembers(List<User> members) {
        this.members = members;
    }

}
