/*
 * Represents a user parsed from server JSON and carried between Android components as a
 * Parcelable. fromJSON picks the class: with a "profile" object it fills a User, and without one
 * it returns an UnregisteredUser. fromJSONNonProfile reads a bare user object with fewer fields.
 * equals and hashCode rest on id, and getDisplayName prefers the address-book name found by phone
 * hash.
 */
package is.move.ltbl.pipi.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    /**
     * id and name are required once a profile exists. createdAt and nphotos default to -1, gender
     * to 0, and the optional strings to null. The UnregisteredUser path sets no fields, so its id
     * is null.
     */
    public static User fromJSON(JSONObject json) throws JSONException {
        JSONObject user = json.optJSONObject("profile");
        User u;
        if (user == null) {
            u = new UnregisteredUser();
        } else {
            u = new User();
            u.data = user;
            u.id = user.getString("id");
            u.createdAt = user.optLong("created_at", -1);
            u.name = user.getString("name");
            u.phonehash = user.optString("phonehash", null);
            u.school = user.optString("school", null);
            u.score = user.optString("score", null);
            u.signature = user.optString("signature", null);
            u.gender = user.optInt("gender", 0);
            u.local = user.optString("local", null);
            u.nphotos = user.optInt("nphotos", -1);
            if (user.has("image")) {
                u.image = user.getJSONObject("image");
            } else {
                u.image = null;
            }
        }
        return u;
    }

    /**
     * Reads fields straight from the given object rather than from a nested profile, and never
     * returns an UnregisteredUser. local, school, score, signature, gender and data keep their
     * defaults.
     */
    public static User fromJSONNonProfile(JSONObject user) throws JSONException {
        User u = new User();
        u.id = user.getString("id");
        u.createdAt = user.optLong("created_at", -1);
        u.name = user.getString("name");
        u.phonehash = user.optString("phonehash", null);
        u.nphotos = user.optInt("nphotos", -1);
        if (user.has("image")) {
            u.image = user.getJSONObject("image");
        } else {
            u.image = null;
        }

        return u;
    }

    protected String id;
    protected long createdAt;
    protected String name;
    protected String phonehash;
    protected int nphotos;
    protected JSONObject image;
    protected String local;
    protected String school;
    protected String score;
    protected String signature;
    protected int gender;
    protected JSONObject data;

    public User() {
    }

    /**
     * Users are equal when their ids match. A user without an id (unregistered) equals only
     * itself, and anything that is not a User is never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User other = (User)o;
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and every id-less user hashes to 0.
        return (id == null) ? 0 : id.hashCode();
    }

    public User(Parcel in) {
        readFromParcel(in);
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneHash() {
        return phonehash;
    }

    public void setPhoneHash(String phonehash) {
        this.phonehash = phonehash;
    }

    public int getNphotos() {
        return nphotos;
    }

    public void setNphotos(int nphotos) {
        this.nphotos = nphotos;
    }

    public JSONObject getImage() {
        return image;
    }

    public void setImage(JSONObject image) {
        this.image = image;
    }

    /**
     * Looks the phone hash up in contacts, and falls back to getName when either is null or the
     * hash is unknown.
     */
    public String getDisplayName(Contacts contacts) {
        String name = null;
        if (phonehash != null && contacts != null) {
            name = contacts.contactHashToName(phonehash);
        }
        if (name == null) {
            name = getName();
        }
        return name;
    }

    public String getLocal() {
        // The literal string "null" is treated as absent, as in getSchool and getSignature.
        return "null".equals(local) ? null : local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getSchool() {
        return "null".equals(school) ? null : school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getScore() {
        // A score of "0" is reported as no score.
        return "0".equals(score) ? null : score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getSignature() {
        return "null".equals(signature) ? null : signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getGender() {
        // 0 maps to the first label, 1 to the second, and anything else to null. A profile without
        // gender reads as 0 and so gets the first label.
        return gender == 0 ? "남" : gender == 1 ? "여" : null;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id, createdAt, name, phonehash, nphotos and image cross the parcel. The order must
        // match readFromParcel exactly. getName() keeps an unregistered user's label.
        dest.writeString(id);
        dest.writeLong(createdAt);
        dest.writeString(getName());
        dest.writeString(phonehash);
        dest.writeInt(nphotos);
        // A null image is written as the text "null", which readFromParcel cannot parse as an
        // object, so image comes back null.
        dest.writeString(String.valueOf(image));
    }

    /**
     * A JSONException from the image text is ignored, leaving image as it was. Fields that are not
     * parceled, such as school or gender, stay at their defaults.
     */
    public void readFromParcel(Parcel in) {
        id = in.readString();
        createdAt = in.readLong();
        name = in.readString();
        phonehash = in.readString();
        nphotos = in.readInt();
        try {
            image = new JSONObject(in.readString());
        } catch (JSONException e) {
        }
    }

    /**
     * Always builds a plain User, so an unregistered user comes back as a User whose name is its
     * label and whose id is null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }
        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

}
