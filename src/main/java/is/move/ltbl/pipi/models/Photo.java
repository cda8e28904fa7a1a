/*
 * Holds one photo as parsed from the server's JSON. fromJSON reads the nested "photo" object into
 * fields and copies its images into a map of raw JSON, and everything else is plain getters and
 * setters. The creator profile, when supplied, becomes a User. The photo's context is stored by
 * fromJSON only as an id, and the Room field is filled only through its setter. getLocationText
 * chooses between the free-text place and the parsed location.
 */
package is.move.ltbl.pipi.models;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo {

    /**
     * Sentinel for likedAt meaning the photo has no liked_at time; it is also the field's initial
     * value.
     */
    public static final long NOT_LIKED = -1;

    /**
     * id, created_at, created_by, desc, the four counters and images are required and throw
     * JSONException when missing, while liked_at, in_reply_to, in_context_of, location and place
     * are optional. profilejson may be null, giving a null creator.
     */
    public static Photo fromJSON(JSONObject json, JSONObject profilejson) throws JSONException {
        JSONObject photo = json.getJSONObject("photo");
        Photo p = new Photo();
        p.id = photo.getString("id");
        p.createdAt = photo.getLong("created_at");
        p.createdById = photo.getString("created_by");
        p.desc = photo.getString("desc");
        p.nlikes = photo.getInt("nlikes");
        p.nseens = photo.getInt("nseens");
        p.ncomments = photo.getInt("ncomments");
        p.nreplies = photo.getInt("nreplies");
        p.likedAt = photo.optLong("liked_at", NOT_LIKED);
        if (photo.has("in_reply_to")) {
            p.inReplyTo = photo.getString("in_reply_to");
        } else {
            p.inReplyTo = null;
        }
        if (photo.has("in_context_of")) {
            p.inContextOfId = photo.getString("in_context_of");
        } else {
            p.inContextOfId = null;
        }
        if (photo.has("location")) {
            p.location = Location.fromJSON(photo.getJSONObject("location"));
        } else {
            p.location = null;
        }
        // optString yields "" rather than null when place is absent, and getLocationText treats ""
        // like no place.
        p.setPlace(photo.optString("place"));
        JSONObject images = photo.getJSONObject("images");
        // The image map is keyed by the names used in the images object, and each value is kept as
        // raw JSON. An images object with no keys gives an empty map (names() is then null).
        JSONArray imagekeys = images.names();
        int nimages = (imagekeys == null) ? 0 : imagekeys.length();
        Map<String,JSONObject> imageMap = new HashMap<String, JSONObject>();
        for (int i = 0; i < nimages; i++) {
            String key = imagekeys.getString(i);
            imageMap.put(key, images.getJSONObject(key));
        }
        p.setImages(imageMap);
        if (profilejson != null) {
            p.setCreatedBy(User.fromJSON(profilejson));
        } else {
            p.setCreatedBy(null);
        }

        return p;
    }

    private String id;
    private long createdAt;
    private String createdById;
    /**
     * Parsed from the separate profile JSON, while createdById comes from the photo itself; the
     * two are not checked against each other.
     */
    private User createdBy;
    private String desc;
    private int nlikes;
    private int nseens;
    private int ncomments;
    private int nreplies;
    private long likedAt = NOT_LIKED;
    private String inReplyTo;
    private String inContextOfId;
    private Room inContextOf;
    private Location location;
    private String place;
    /**
     * Maps an image variant name to its raw JSON. It is null until fromJSON or setImages sets it,
     * and getImage and setImage need it set.
     */
    private Map<String,JSONObject> images;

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

    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getNlikes() {
        return nlikes;
    }

    public void setNlikes(int nlikes) {
        this.nlikes = nlikes;
    }

    public int getNseens() {
        return nseens;
    }

    public void setNseens(int nseens) {
        this.nseens = nseens;
    }

    public int getNcomments() {
        return ncomments;
    }

    public void setNcomments(int ncomments) {
        this.ncomments = ncomments;
    }

    public int getNreplies() {
        return nreplies;
    }

    public void setNreplies(int nreplies) {
        this.nreplies = nreplies;
    }

    public long getLikedAt() {
        return likedAt;
    }

    public void setLikedAt(long likedAt) {
        this.likedAt = likedAt;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public String getInContextOfId() {
        return inContextOfId;
    }

    public void setInContextOfId(String inContextOfId) {
        this.inContextOfId = inContextOfId;
    }

    public Room getInContextOf() {
        return inContextOf;
    }

    public void setInContextOf(Room inContextOf) {
        this.inContextOf = inContextOf;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public Map<String, JSONObject> getImages() {
        return images;
    }

    public void setImages(Map<String, JSONObject> images) {
        this.images = images;
    }

    /**
     * Returns null for a variant name that is not in the map.
     */
    public JSONObject getImage(String key) {
        return images.get(key);
    }
    public void setImage(String key, JSONObject image) {
        images.put(key, image);
    }

    /**
     * A non-empty place wins; otherwise the location's own text is used, and the result is null
     * when there is neither. For place "" with a location present, the location text is returned.
     */
    public String getLocationText() {
        if (place != null && !place.equals("")) {
            return place;
        } else if (location != null) {
            return location.getLocationText();
        }
        return null;
    }

}
