/*
 * Wraps one feed event's JSON and turns it into a display sentence and an in-app path. The
 * constructor keeps the raw object in data and reads kind, when and the users under "who". kind
 * then picks a string-resource template from sTemplates, which expandTemplate fills with user
 * display names or the group name. It also picks a path template from sPathTemplates, which
 * expandPathTemplate fills through findKeyPath's dotted lookups. Values that cannot be resolved
 * become "?" rather than exceptions; only the constructor throws, when kind or when is missing.
 */
package is.move.ltbl.pipi.models;

import is.move.ltbl.pipi.App;
import is.move.ltbl.pipi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem {

    public static FeedItem fromJSON(JSONObject json) throws JSONException {
        return new FeedItem(json);
    }

    public String kind;
    public long when;

    /**
     * A missing or malformed "who" does not throw here; getUserList absorbs it.
     */
    protected FeedItem(JSONObject json) throws JSONException {
        data = json;
        kind = json.getString("kind");
        when = json.getLong("when");
        whoList = getUserList("who");
    }

    public List<User> getWhoList() {
        return whoList;
    }

    @Override
    public String toString() {
        // With null contacts every user shows under its own name.
        return getMessage(null);
    }

    /**
     * Maps a kind to the string resource whose text holds {key:type} placeholders; getMessage
     * shows the raw kind for any kind not listed here.
     */
    static HashMap<String,Integer> sTemplates = new HashMap<String,Integer>();
    static {
        sTemplates.put("comment", R.string.feedmsg_comment);
        sTemplates.put("group-add", R.string.feedmsg_group_add);
        sTemplates.put("like", R.string.feedmsg_like);
        sTemplates.put("unlike", R.string.feedmsg_unlike);
        sTemplates.put("reply", R.string.feedmsg_reply);
        sTemplates.put("seen", R.string.feedmsg_seen);
        sTemplates.put("post", R.string.feedmsg_post);
        sTemplates.put("overlay", R.string.feedmsg_overlay);
        sTemplates.put("group-image", R.string.feedmsg_group_image);
        sTemplates.put("group-remove", R.string.feedmsg_group_remove);
        sTemplates.put("group-invite", R.string.feedmsg_group_invite);
        sTemplates.put("group-decline", R.string.feedmsg_group_decline);
        sTemplates.put("user-image", R.string.feedmsg_user_image);
    }


    /**
     * contacts may be null, in which case users are named by getName rather than by their
     * address-book name.
     */
    public String getMessage(Contacts contacts) {
        Integer template = sTemplates.get(kind);
        if (template != null) {
            return expandTemplate(App.getContext().getString(template), ", ", contacts);
        }
        return kind;
    }

    public JSONObject getData() {
        return data;
    }

    protected JSONObject data;
    protected List<User> whoList;

    /**
     * Returns null for kinds with no path template, such as "group-remove" or "user-image". With
     * the photo template and data holding group.group.id "g1" and photo.photo.id "p9", the result
     * is "photo/g1/p9". The null separator means a list contributes only its first element.
     */
    public String getPath() {
        String template = sPathTemplates.get(kind);
        if (template != null) {
            return expandPathTemplate(template, null);
        }
        return null;
    }

    private static String photo = "photo/{group.group.id}/{photo.photo.id}";
    private static String parentPhoto = "photo/{group.group.id}/{in_reply_to.photo.id}";
    private static String group = "album/{group.group.id}";

    static HashMap<String, String> sPathTemplates = new HashMap<String, String>();
    static {
        sPathTemplates.put("comment", parentPhoto);
        sPathTemplates.put("like", photo);
        sPathTemplates.put("unlike", photo);
        sPathTemplates.put("reply", photo);
        sPathTemplates.put("seen", photo);
        sPathTemplates.put("post", photo);
        sPathTemplates.put("overlay", parentPhoto);
        sPathTemplates.put("group-image", group);
        sPathTemplates.put("group-add", group);
        sPathTemplates.put("group-invite", group);

    }

    /**
     * Resolves a dotted key path against data. Each component but the last steps down one level:
     * if the node has that key it descends into it; otherwise the node must hold list.elements.
     * The step then goes into every element when separator is non-null, or only the first when it
     * is null, and an empty list returns null. The last component is read as a string from every
     * node reached and joined with ", ". For "who.profile.name" over profiles named A and B this
     * gives "A, B", or "A" with a null separator.
     */
    public String findKeyPath(String keyPath, String separator) throws JSONException {
        String[] components = keyPath.split("\\.");
        List<JSONObject> nodes = Collections.singletonList(data);
        for (int i = 0; i < components.length-1; i++) {
            List<JSONObject> newNodes = new ArrayList<JSONObject>();
            for (JSONObject node : nodes) {
                if (node.has(components[i])) {
                    newNodes.add(node.getJSONObject(components[i]));
                } else {
                    JSONObject list = node.getJSONObject("list");
                    JSONArray array = list.getJSONArray("elements");
                    if (separator != null) {
                        int nelements = array.length();
                        for (int j = 0; j < nelements; j++) {
                            newNodes.add(array.getJSONObject(j).getJSONObject(components[i]));
                        }
                    } else {
                        if (array.length() > 0) {
                            newNodes.add(array.getJSONObject(0).getJSONObject(components[i]));
                        } else {
                            return null;
                        }
                    }
                }
            }
            nodes = newNodes;
        }
        String value;
        if (separator != null) {
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            for (JSONObject node : nodes) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(node.getString(components[components.length-1]));
            }
            value = sb.toString();
        } else {
            value = nodes.get(0).getString(components[components.length-1]);
        }
        return value;
    }


    /**
     * Placeholders are lowercase letters, underscores and dots between braces, and each is
     * replaced by its findKeyPath value, with null shown as "?".
     */
    protected String expandPathTemplate(String template, String separator) {
        Pattern pattern = Pattern.compile("\\{([a-z_.]+)\\}");
        Matcher m = pattern.matcher(template);
        StringBuffer buf = new StringBuffer();
        while (m.find()) {
            String keyPath = m.group(1);
            try {
                String value = findKeyPath(keyPath, separator);
                m.appendReplacement(buf, value != null ? value : "?");
            } catch (JSONException e) {
                // A key path that cannot be resolved, or that crosses an empty list (null above),
                // is rendered as "?" instead of failing the whole path.
                m.appendReplacement(buf, "?");
            }
        }
        m.appendTail(buf);
        return buf.toString();
    }


    /**
     * A missing or JSON-null key is read as an empty object, which User.fromJSON turns into an
     * UnregisteredUser, so the result then holds one unregistered user instead of being empty. The
     * value is either a single user object or a wrapper with list.elements, and null elements also
     * become unregistered users. A JSONException is swallowed, and the users parsed before it are
     * returned.
     */
    protected List<User> getUserList(String key) {
        ArrayList<User> list = new ArrayList<User>();
        try {
            JSONObject who;
            if (!data.isNull(key)) {
                who = data.getJSONObject(key);
            } else {
                who = new JSONObject();
            }
            if (who.has("list")) {
                JSONObject listObject = who.getJSONObject("list");
                JSONArray array = listObject.getJSONArray("elements");
                int nelements = array.length();
                for (int i = 0; i < nelements; i++) {
                    JSONObject elem;
                    if (!array.isNull(i)) {
                        elem = array.getJSONObject(i);
                    } else {
                        elem = new JSONObject();
                    }
                    list.add(User.fromJSON(elem));
                }
            } else {
                list.add(User.fromJSON(who));
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Joins each user's display name with ", "; an empty list gives the empty string.
     */
    protected String getUserDisplayNames(String key, Contacts contacts) {
        List<User> whoList = getUserList(key);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < whoList.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            User user = whoList.get(i);
            sb.append(user.getDisplayName(contacts));
        }
        return sb.toString();
    }

    /**
     * Each placeholder has the form {key:type}. The "user" type lists the display names of the
     * users under key, and the "group" type ignores key and uses group.group.name. Any other type,
     * or a group name that cannot be read, leaves "?".
     */
    protected String expandTemplate(String input, String separator, Contacts contacts) {
        Pattern pattern = Pattern.compile("\\{([a-z_.:]+)\\}");
        Matcher m = pattern.matcher(input);
        StringBuffer buf = new StringBuffer();
        while (m.find()) {
            String[] comp = m.group(1).split(":");
            String key = comp[0];
            String type = comp[1];
            String value = "?";
            if (type.equals("user")) {
                value = getUserDisplayNames(key, contacts);
            } else if (type.equals("group")) {
                try {
                    value = data.getJSONObject("group").getJSONObject("group").getString("name");
                } catch (JSONException e) {
                }
            }
            // names may contain '$' or '\', which appendReplacement would treat specially
            m.appendReplacement(buf, Matcher.quoteReplacement(value));
        }
        m.appendTail(buf);
        return buf.toString();
    }

    public String getPhotoTarget() throws JSONException {

        String target = null;

        // in_reply_to takes precedence over photo. The id sits at in_reply_to.photo.id in one case
        // and at photo.photo.id in the other. optString gives "" when the id is absent, and an
        // in_reply_to without a photo object gives null.
        JSONObject in_reply_to = data.optJSONObject("in_reply_to");
        if (in_reply_to != null) {
            JSONObject photo = in_reply_to.optJSONObject("photo");
            if (photo != null) {
                target = photo.optString("id");
            }
        } else {
            JSONObject photo = data.optJSONObject("photo");
            if (photo != null) {
                // Unlike the in_reply_to branch, a photo object without its own nested photo
                // object throws here.
                target = photo.getJSONObject("photo").optString("id");
            }
        }

        return target;
    }

}
