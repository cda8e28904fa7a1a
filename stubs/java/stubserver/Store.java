// Stand-in replacement for the app's backend (in memory, for tests and local runs):
// the data (users, groups, photos, comments, invitations, events), the per-caller rendering of
// users, groups, photos, comments, feed items and invitations, and the logic behind every endpoint.
package stubserver;

import java.awt.Color;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.JSONException;
import org.json.JSONObject;
import stubserver.Images.Img;

final class Store {
    static final List<String> KINDS = List.of("post", "reply", "comment", "like", "unlike", "seen", "overlay",
            "group-add", "group-remove", "group-image", "group-invite", "group-decline", "user-image");
    static final Set<String> MERGEABLE = Set.of("like", "unlike", "seen", "overlay");
    static final Set<String> PHOTO_FEED_KINDS = Set.of("comment", "reply", "like", "unlike", "seen", "overlay");
    static final Set<String> SOCKET_KINDS = Set.of("reply", "like", "unlike", "seen", "overlay");
    static final long LOCK_MS = 60000, AUTHCODE_MS = 180000;

    static final class User {
        String id, orbiId, phone, password, name, image, school, local, signature, score;
        long createdAt, pausedUntil;
        int gender;
        final Map<String, Boolean> kinds = new HashMap<>();
        final Map<String, String[]> pushTokens = new LinkedHashMap<>();
        final List<long[]> stopwatch = new ArrayList<>();
    }

    static final class Member {
        String perm;
        long joinedAt;
        Member(String perm, long joinedAt) { this.perm = perm; this.joinedAt = joinedAt; }
    }

    static final class Group {
        String id, name, createdBy, cover, viewPid;
        long createdAt, lastActivityAt;
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        final List<JSONObject> places = new ArrayList<>();
    }

    static final class Photo {
        String id, gid, createdBy, desc = "", place, original, thumbnail, inReplyTo, lockHolder;
        JSONObject location;
        long createdAt, lockUntil;
        boolean conversation;
        int ncomments, nreplies;
        final Map<String, Long> likes = new HashMap<>();
        final Set<String> seens = new HashSet<>();
    }

    static final class Comment {
        String id, pid, text, createdBy;
        long createdAt;
    }

    static final class Invitation {
        String id, createdBy, to, gid, status;
        long createdAt;
    }

    static final class Event {
        String kind, gid, by, whom, photo, inReplyTo, comment;
        List<String> who;
        long when;
        Set<String> recipients;
    }

    final StubServer server;
    final Images images = new Images();
    private final SecureRandom rnd = new SecureRandom();
    private long lastTime;
    private long userSeq, groupSeq, photoSeq, commentSeq, invitationSeq;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> lastBase = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Photo> photos = new LinkedHashMap<>();
    final Map<String, Comment> comments = new HashMap<>();
    final Map<String, Invitation> invitations = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    private final Map<String, Object[]> authCodes = new HashMap<>();
    private final List<String> stickers = new ArrayList<>();

    Store(StubServer server) {
        this.server = server;
        Color[] stickerColors = {Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};
        for (int i = 0; i < stickerColors.length; i++) {
            stickers.add(images.storePng(Images.solid(128, 128, stickerColors[i]), "sticker" + (i + 1) + ".png").name);
        }
        for (int i = 0; i < 10; i++) {
            Color c = Color.getHSBColor(i / 10f, 0.5f, 0.85f);
            images.storePng(Images.solid(640, 640, c), "cover" + i + ".png");
        }
        images.storePng(Images.solid(640, 640, new Color(0xDD, 0xDD, 0xDD)), "placeholder.png");
    }

    /** Strictly increasing server-wide time in ms. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** Moves the server's clock ms ahead, so what is recorded next falls that much later. */
    void skip(long ms) {
        lastTime = now() + ms;
    }

    // ------------------------------------------------------------------ access checks

    String auth(Req r) {
        String token = r.get("token");
        String uid = token == null ? null : tokens.get(token);
        if (uid == null || !users.containsKey(uid)) throw ApiError.invalidToken();
        lastBase.put(token, r.base());
        r.uid = uid;
        return uid;
    }

    String newToken(String uid) {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        tokens.put(sb.toString(), uid);
        return sb.toString();
    }

    Group memberGroup(String gid, String uid) {
        Group g = groups.get(gid);
        if (g == null) throw ApiError.notFound("This album does not exist.");
        if (!g.members.containsKey(uid)) throw ApiError.forbidden("You are not a member of this album.");
        return g;
    }

    Photo memberPhoto(String pid, String uid) {
        Photo p = photos.get(pid);
        if (p == null) throw ApiError.notFound("This photo does not exist.");
        memberGroup(p.gid, uid);
        return p;
    }

    User userOr404(String uid) {
        User u = users.get(uid);
        if (u == null) throw ApiError.notFound("This user does not exist.");
        return u;
    }

    static String trimmedName(String v, int max, String what) {
        String s = v == null ? "" : v.trim();
        if (s.isEmpty() || s.length() > max) throw ApiError.bad("The " + what + " must be 1 to " + max + " characters long.");
        return s;
    }

    // ------------------------------------------------------------------ rendering

    JSONObject userJson(String uid, String base) {
        User u = users.get(uid);
        if (u == null) return null;
        int nphotos = 0;
        for (Photo p : photos.values()) if (!p.conversation && uid.equals(p.createdBy)) nphotos++;
        return Req.obj("id", u.id, "name", u.name, "created_at", u.createdAt,
                "phonehash", u.phone == null ? null : PhoneCipher.phoneHash(u.phone),
                "image", u.image == null ? null : Images.json(images.get(u.image), base),
                "school", u.school, "local", u.local, "signature", u.signature, "score", u.score,
                "gender", u.gender, "nphotos", nphotos);
    }

    /** {"profile":user}, or {} for a deleted user. */
    JSONObject profile(String uid, String base) {
        return Req.obj("profile", userJson(uid, base));
    }

    JSONObject groupJson(Group g, String base) {
        int nphotos = 0;
        for (Photo p : photos.values()) if (!p.conversation && p.gid.equals(g.id)) nphotos++;
        return Req.obj("id", g.id, "created_by", g.createdBy, "name", g.name, "created_at", g.createdAt,
                "last_activity_at", g.lastActivityAt, "nphotos", nphotos, "nmembers", g.members.size(),
                "image", g.cover == null ? null : Images.json(images.get(g.cover), base));
    }

    JSONObject membersList(Group g, String base, String exclude, int limit) {
        List<JSONObject> out = new ArrayList<>();
        for (String uid : g.members.keySet()) {
            if (uid.equals(exclude)) continue;
            if (out.size() >= limit) break;
            out.add(profile(uid, base));
        }
        return Req.list(out, null);
    }

    JSONObject photoJson(Photo p, String caller, String base) {
        return Req.obj("id", p.id, "created_by", p.createdBy, "created_at", p.createdAt, "desc", p.desc,
                "nlikes", p.likes.size(), "nseens", p.seens.size(), "ncomments", p.ncomments, "nreplies", p.nreplies,
                "images", Req.obj("original", Images.json(images.get(p.original), base),
                        "thumbnail", Images.json(images.get(p.thumbnail), base)),
                "liked_at", p.likes.get(caller), "in_reply_to", p.inReplyTo,
                "place", p.place == null || p.place.isEmpty() ? null : p.place, "location", p.location);
    }

    /** {"photo":photo[,"profile":user]}; the profile is left out for a deleted creator. */
    JSONObject photoElement(Photo p, String caller, String base, boolean user) {
        JSONObject o = Req.obj("photo", photoJson(p, caller, base));
        if (user) Req.put(o, "profile", userJson(p.createdBy, base));
        return o;
    }

    static JSONObject commentJson(Comment c) {
        return Req.obj("id", c.id, "comment", c.text, "created_at", c.createdAt, "created_by", c.createdBy,
                "in_reply_to", c.pid);
    }

    JSONObject invitationJson(Invitation inv, String base) {
        Group g = groups.get(inv.gid);
        return Req.obj("invitation", Req.obj("id", inv.id, "created_at", inv.createdAt, "created_by", inv.createdBy,
                        "to", inv.to, "group", inv.gid, "status", inv.status),
                "group", groupJson(g, base), "list", membersList(g, base, null, Integer.MAX_VALUE).opt("list"),
                "created_by", profile(inv.createdBy, base));
    }

    /** The "who" field: {"profile":user} for one user, the list form for several. */
    JSONObject who(List<String> uids, String base) {
        if (uids.size() == 1) return profile(uids.get(0), base);
        return Req.list(uids.stream().map(u -> profile(u, base)).collect(Collectors.toList()), null);
    }

    /** The feed item for the caller, or null when its group or photo is gone. */
    JSONObject feedJson(Event e, List<String> whoList, String caller, String base) {
        JSONObject f = Req.obj("kind", e.kind, "when", e.when, "who", who(whoList, base));
        if (e.gid != null) {
            Group g = groups.get(e.gid);
            if (g == null) return null;
            Req.put(f, "group", Req.obj("group", groupJson(g, base)));
        }
        if (e.photo != null) {
            Photo p = photos.get(e.photo);
            if (p == null) return null;
            Req.put(f, "photo", Req.obj("photo", photoJson(p, caller, base)));
        }
        if (e.inReplyTo != null) Req.put(f, "in_reply_to", Req.obj("photo", Req.obj("id", e.inReplyTo)));
        if (e.comment != null) {
            Comment c = comments.get(e.comment);
            if (c == null) return null;
            Req.put(f, "comment", Req.obj("comment", commentJson(c)));
        }
        if (e.by != null) Req.put(f, "by", who(List.of(e.by), base));
        if (e.whom != null) Req.put(f, "whom", who(List.of(e.whom), base));
        return f;
    }

    /** Merges events given newest first and renders them, newest first. */
    List<JSONObject> mergeAndRender(List<Event> newestFirst, long mergeMs, String caller, String base) {
        List<Object[]> items = new ArrayList<>();
        Map<String, Object[]> open = new HashMap<>();
        for (Event e : newestFirst) {
            if (mergeMs > 0 && MERGEABLE.contains(e.kind)) {
                String key = e.kind + "/" + (e.photo != null ? e.photo : e.inReplyTo);
                Object[] it = open.get(key);
                if (it != null && ((Event) it[0]).when - e.when <= mergeMs) {
                    @SuppressWarnings("unchecked") LinkedHashSet<String> w = (LinkedHashSet<String>) it[1];
                    w.addAll(e.who);
                    continue;
                }
                it = new Object[] {e, new LinkedHashSet<>(e.who)};
                open.put(key, it);
                items.add(it);
            } else {
                items.add(new Object[] {e, new LinkedHashSet<>(e.who)});
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (Object[] it : items) {
            @SuppressWarnings("unchecked") List<String> w = new ArrayList<>((LinkedHashSet<String>) it[1]);
            JSONObject f = feedJson((Event) it[0], w, caller, base);
            if (f != null) out.add(f);
        }
        return out;
    }

    static long mergeMs(Req r) {
        String m = r.get("merge");
        if (m == null || m.isEmpty()) return 0;
        if (m.equalsIgnoreCase("inf")) return Long.MAX_VALUE;
        try {
            double s = Double.parseDouble(m);
            if (s < 0 || Double.isNaN(s)) throw new NumberFormatException();
            return s * 1000 >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) (s * 1000);
        } catch (NumberFormatException e) {
            throw ApiError.bad("The parameter 'merge' must be a number of seconds or 'inf'.");
        }
    }

    // ------------------------------------------------------------------ events

    Event event(String kind, String gid, List<String> who) {
        Event e = new Event();
        e.kind = kind;
        e.gid = gid;
        e.who = who;
        return e;
    }

    /** Stores the event at time t (0 = now); recipients default to members minus who. Fans out USERFEED. */
    void record(Event e, long t, Set<String> recipients) {
        e.when = t == 0 ? now() : t;
        Group g = e.gid == null ? null : groups.get(e.gid);
        if (recipients == null) {
            recipients = new HashSet<>(g.members.keySet());
            recipients.removeAll(e.who);
        }
        e.recipients = recipients;
        events.add(e);
        if (g != null) g.lastActivityAt = Math.max(g.lastActivityAt, e.when);
        if (g != null && SOCKET_KINDS.contains(e.kind) && server.chat != null) {
            server.chat.sendToRoom(g.id, ChatServer.USERFEED, (uid, base) -> {
                JSONObject f = feedJson(e, e.who, uid, base);
                return f == null ? null : new Object[] {e.kind, e.when, f.toString()};
            });
        }
    }

    // ------------------------------------------------------------------ sign-in

    /** Returns {uid, token}; throws bad-request with a message for the form. */
    String[] orbiLogin(String orbiId, String name) {
        String id = orbiId == null ? "" : orbiId.trim();
        if (id.isEmpty() || id.length() > 64) throw ApiError.bad("The Orbi id must be 1 to 64 characters long.");
        User u = null;
        for (User x : users.values()) if (id.equals(x.orbiId)) u = x;
        if (u == null) {
            u = newUser(trimmedName(name, 20, "name"));
            u.orbiId = id;
        }
        return new String[] {u.id, newToken(u.id)};
    }

    User newUser(String name) {
        User u = new User();
        u.id = String.valueOf(++userSeq);
        u.name = name;
        u.createdAt = now();
        for (String k : KINDS) u.kinds.put(k, true);
        users.put(u.id, u);
        return u;
    }

    private String phone(Req r) {
        String p = PhoneCipher.canonicalPhone(r.require("phone"));
        if (p == null) throw ApiError.bad("The phone number could not be read.");
        return p;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private void checkCode(String phone, String code) {
        Object[] ac = authCodes.get(phone);
        if (ac == null || code == null || (Long) ac[1] < System.currentTimeMillis() || !ac[0].equals(code.trim())) {
            throw new ApiError(400, "bad-authcode", "The verification code is wrong or has expired.");
        }
    }

    JSONObject phonePrepare(Req r) {
        String phone = phone(r);
        String code = String.format("%06d", rnd.nextInt(1000000));
        authCodes.put(phone, new Object[] {code, System.currentTimeMillis() + AUTHCODE_MS});
        server.log("AUTHCODE " + phone + " " + code);
        return Req.obj("timeout", AUTHCODE_MS / 1000);
    }

    JSONObject phoneVerify(Req r) {
        checkCode(phone(r), r.get("authcode"));
        return new JSONObject();
    }

    JSONObject phoneSignup(Req r) {
        String phone = phone(r);
        checkCode(phone, r.get("authcode"));
        if (userByPhone(phone) != null) {
            throw new ApiError(409, "already-registered", "An account already exists for this phone number.");
        }
        String name = trimmedName(r.get("name"), 20, "name");
        String password = r.require("password");
        if (password.length() < 4) throw ApiError.bad("The password must be at least 4 characters long.");
        byte[] img = r.files.get("image");
        Img stored = img == null ? null : images.storeUpload(img);
        authCodes.remove(phone);
        User u = newUser(name);
        u.phone = phone;
        u.password = password;
        if (stored != null) u.image = stored.name;
        return Req.obj("uid", u.id, "token", newToken(u.id), "profile", userJson(u.id, r.base()));
    }

    JSONObject phoneLogin(Req r) {
        String phone = phone(r);
        String password = r.require("password");
        User u = userByPhone(phone);
        if (u == null || !password.equals(u.password)) {
            throw new ApiError(403, "bad-credentials", "The phone number or the password is wrong.");
        }
        return Req.obj("uid", u.id, "token", newToken(u.id));
    }

    // ------------------------------------------------------------------ me and users

    JSONObject me(Req r) { return profile(r.uid, r.base()); }

    JSONObject user(Req r, String uid) {
        userOr404(uid);
        return profile(uid, r.base());
    }

    JSONObject updateMe(Req r) {
        User u = users.get(r.uid);
        String name = r.get("name"), password = r.get("password"), gender = r.get("gender");
        String[] textKeys = {"score", "school", "local", "signature"};
        byte[] img = r.files.get("image");
        boolean any = name != null || password != null || gender != null || img != null;
        for (String k : textKeys) any |= r.get(k) != null;
        if (!any) throw ApiError.bad("Nothing to change was given.");
        if (name != null) name = trimmedName(name, 20, "name");
        if (password != null && password.length() < 4) throw ApiError.bad("The password must be at least 4 characters long.");
        if (gender != null && !gender.equals("0") && !gender.equals("1")) throw ApiError.bad("The gender must be 0 or 1.");
        Img stored = img == null ? null : images.storeUpload(img);
        if (name != null) u.name = name;
        if (password != null) u.password = password;
        if (gender != null) u.gender = Integer.parseInt(gender);
        for (String k : textKeys) {
            String v = r.get(k);
            if (v == null) continue;
            v = v.isEmpty() ? null : v;
            switch (k) {
                case "score": u.score = v; break;
                case "school": u.school = v; break;
                case "local": u.local = v; break;
                default: u.signature = v;
            }
        }
        if (stored != null) {
            u.image = stored.name;
            record(event("user-image", null, List.of(u.id)), 0, new HashSet<>(roomies(u.id)));
        }
        return profile(u.id, r.base());
    }

    JSONObject unregister(Req r) {
        String uid = r.uid;
        for (Group g : new ArrayList<>(groups.values())) if (g.members.containsKey(uid)) removeMember(g, uid, null);
        invitations.values().removeIf(i -> "pending".equals(i.status) && (uid.equals(i.to) || uid.equals(i.createdBy)));
        tokens.values().removeIf(uid::equals);
        users.remove(uid);
        if (server.chat != null) server.chat.unbind(null, uid);
        return new JSONObject();
    }

    List<Group> myGroups(String uid) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(uid)) out.add(g);
        return out;
    }

    JSONObject groupsOfMe(Req r) {
        List<Group> gs = myGroups(r.uid);
        gs.sort(Comparator.comparingLong((Group g) -> g.lastActivityAt).thenComparingLong(g -> Long.parseLong(g.id)).reversed());
        boolean members = r.flag("members");
        List<JSONObject> out = new ArrayList<>();
        for (Group g : gs) {
            JSONObject o = Req.obj("group", groupJson(g, r.base()));
            if (members) Req.put(o, "list", membersList(g, r.base(), null, Integer.MAX_VALUE).opt("list"));
            out.add(o);
        }
        return Req.list(out, null);
    }

    Set<String> roomies(String uid) {
        Set<String> s = new LinkedHashSet<>();
        for (Group g : myGroups(uid)) s.addAll(g.members.keySet());
        s.remove(uid);
        return s;
    }

    JSONObject roomies(Req r) {
        List<User> us = roomies(r.uid).stream().map(users::get).collect(Collectors.toList());
        us.sort(Comparator.comparing((User u) -> u.name.toLowerCase()).thenComparingLong(u -> Long.parseLong(u.id)));
        return Req.list(us.stream().map(u -> profile(u.id, r.base())).collect(Collectors.toList()), null);
    }

    JSONObject allUsers(Req r) {
        long limit = r.num("limit", 20), offset = r.num("offset", 0);
        if (limit < 1 || offset < 0) throw ApiError.bad("The limit must be positive and the offset not negative.");
        limit = Math.min(limit, 100);
        List<String> ids = users.keySet().stream().filter(id -> !id.equals(r.uid)).collect(Collectors.toList());
        List<JSONObject> out = new ArrayList<>();
        for (long i = offset; i < ids.size() && i < offset + limit; i++) out.add(profile(ids.get((int) i), r.base()));
        String next = offset + limit < ids.size() ? String.valueOf(offset + limit) : null;
        return Req.list(out, next);
    }

    JSONObject contacts(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (String line : r.all("line[]")) {
            String phone = PhoneCipher.canonicalPhone(line);
            User u = phone == null ? null : userByPhone(phone);
            if (u != null) out.add(Req.obj("contact", line, "profile", userJson(u.id, r.base())));
        }
        return Req.list(out, null);
    }

    JSONObject pushToken(Req r) {
        String service = r.require("service"), device = r.require("device_id"), token = r.require("push_token");
        if (device.isEmpty() || token.isEmpty()) throw ApiError.bad("The device id and the push token must not be empty.");
        users.get(r.uid).pushTokens.put(device, new String[] {service, token});
        server.log("PUSHTOKEN " + r.uid + " " + service + " " + token);
        return new JSONObject();
    }

    JSONObject settings(User u) {
        boolean paused = System.currentTimeMillis() < u.pausedUntil;
        JSONObject kinds = new JSONObject();
        for (String k : KINDS) Req.put(kinds, k, u.kinds.get(k));
        return Req.obj("paused", paused, "paused_until", paused ? u.pausedUntil : null, "kinds", kinds);
    }

    JSONObject notification(Req r) { return settings(users.get(r.uid)); }

    JSONObject setNotification(Req r) {
        User u = users.get(r.uid);
        List<String> en = r.all("enable[]"), dis = r.all("disable[]");
        for (String k : en) if (!KINDS.contains(k)) throw ApiError.bad("'" + k + "' is not a kind of notification.");
        for (String k : dis) if (!KINDS.contains(k)) throw ApiError.bad("'" + k + "' is not a kind of notification.");
        for (String k : dis) u.kinds.put(k, false);
        for (String k : en) u.kinds.put(k, true);
        return settings(u);
    }

    JSONObject pause(Req r) {
        User u = users.get(r.uid);
        if (r.get("timeout") == null) throw ApiError.bad("The parameter 'timeout' is missing.");
        long t = r.num("timeout", 0);
        if (t < 0) throw ApiError.bad("The timeout must not be negative.");
        u.pausedUntil = t == 0 ? 0 : System.currentTimeMillis() + t * 1000;
        return settings(u);
    }

    JSONObject userFeeds(Req r) {
        long since = r.num("since", Long.MIN_VALUE), limit = r.num("limit", 100);
        if (limit < 1) throw ApiError.bad("The limit must be positive.");
        List<Event> evs = new ArrayList<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            if (e.when > since && e.recipients.contains(r.uid)) evs.add(e);
        }
        List<JSONObject> out = mergeAndRender(evs, mergeMs(r), r.uid, r.base());
        return Req.list(out.subList(0, (int) Math.min(limit, out.size())), null);
    }

    // ------------------------------------------------------------------ groups

    /** A cover from a file part "image" or a stock number 0-9; null when none is given. */
    private String cover(Req r) {
        byte[] f = r.files.get("image");
        if (f != null) return images.storeUpload(f).name;
        String s = r.get("image");
        if (s != null && s.trim().matches("[0-9]")) return "cover" + s.trim() + ".png";
        return null;
    }

    Group newGroup(String name, String creator) {
        Group g = new Group();
        g.id = String.valueOf(++groupSeq);
        g.name = name;
        g.createdBy = creator;
        g.createdAt = g.lastActivityAt = now();
        g.members.put(creator, new Member("manage", g.createdAt));
        groups.put(g.id, g);
        return g;
    }

    JSONObject createGroup(Req r) {
        String name = trimmedName(r.get("name"), 50, "album name");
        String perm = r.get("perm") == null ? "member" : r.get("perm");
        if (!perm.equals("member") && !perm.equals("manage")) throw ApiError.bad("The permission must be 'member' or 'manage'.");
        LinkedHashSet<String> uids = new LinkedHashSet<>();
        for (String uid : r.all("uids[]")) {
            if (!users.containsKey(uid)) throw ApiError.bad("One of the users to add does not exist.");
            if (!uid.equals(r.uid)) uids.add(uid);
        }
        String cover = cover(r);
        Group g = newGroup(name, r.uid);
        g.cover = cover;
        long t = now();
        for (String uid : uids) g.members.put(uid, new Member(perm, t));
        if (!uids.isEmpty()) {
            Event e = event("group-add", g.id, new ArrayList<>(uids));
            e.by = r.uid;
            record(e, 0, null);
        }
        return Req.obj("group", groupJson(g, r.base()));
    }

    JSONObject getGroup(Req r, String gid) {
        Group g = memberGroup(gid, r.uid);
        JSONObject gj = groupJson(g, r.base());
        if (r.flag("chat")) {
            Req.put(gj, "chatting", Req.obj("host", r.hostName(), "port", server.getChatPort(), "room", g.id));
        }
        JSONObject o = Req.obj("group", gj);
        String ml = r.get("memberslimit");
        if (ml != null && !ml.isEmpty()) {
            long n = r.num("memberslimit", 0);
            if (n < 0) throw ApiError.bad("The parameter 'memberslimit' must not be negative.");
            Req.put(o, "list", membersList(g, r.base(), r.uid, (int) Math.min(n, Integer.MAX_VALUE)).opt("list"));
        } else if (r.flag("members")) {
            Req.put(o, "list", membersList(g, r.base(), null, Integer.MAX_VALUE).opt("list"));
        }
        return o;
    }

    JSONObject updateGroup(Req r, String gid) {
        Group g = memberGroup(gid, r.uid);
        String name = r.get("name");
        if (name != null) name = trimmedName(name, 50, "album name");
        String cover = cover(r);
        if (name == null && cover == null) throw ApiError.bad("Give a new name or a new cover.");
        if (name != null) {
            g.name = name;
            g.lastActivityAt = now();
        }
        if (cover != null) {
            g.cover = cover;
            record(event("group-image", g.id, List.of(r.uid)), 0, null);
        }
        return Req.obj("group", groupJson(g, r.base()));
    }

    JSONObject members(Req r, String gid) {
        Group g = memberGroup(gid, r.uid);
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, Member> m : g.members.entrySet()) {
            JSONObject o = profile(m.getKey(), r.base());
            Req.put(o, "perm", m.getValue().perm);
            Req.put(o, "joined_at", m.getValue().joinedAt);
            out.add(o);
        }
        return Req.list(out, null);
    }

    JSONObject setMember(Req r, String gid) {
        Group g = memberGroup(gid, r.uid);
        String member = r.require("member"), perm = r.require("perm");
        if (!perm.equals("none") && !perm.equals("member") && !perm.equals("manage")) {
            throw ApiError.bad("The permission must be 'none', 'member' or 'manage'.");
        }
        Member m = g.members.get(member);
        if (m == null) throw ApiError.notFound("This user is not a member of the album.");
        boolean manager = "manage".equals(g.members.get(r.uid).perm);
        if (perm.equals("none")) {
            if (!member.equals(r.uid) && !manager) throw ApiError.forbidden("Only a manager can remove other members.");
            removeMember(g, member, r.uid);
        } else {
            if (!manager) throw ApiError.forbidden("Only a manager can change permissions.");
            m.perm = perm;
        }
        return new JSONObject();
    }

    void removeMember(Group g, String uid, String by) {
        g.members.remove(uid);
        if (server.chat != null) server.chat.unbind(g.id, uid);
        if (g.members.isEmpty()) {
            deleteGroup(g);
            return;
        }
        Event e = event("group-remove", g.id, List.of(uid));
        if (by != null && !by.equals(uid)) e.by = by;
        record(e, 0, new HashSet<>(g.members.keySet()));
    }

    void deleteGroup(Group g) {
        groups.remove(g.id);
        Set<String> pids = photos.values().stream().filter(p -> p.gid.equals(g.id)).map(p -> p.id).collect(Collectors.toSet());
        photos.keySet().removeAll(pids);
        comments.values().removeIf(c -> pids.contains(c.pid));
        invitations.values().removeIf(i -> i.gid.equals(g.id));
        if (server.chat != null) server.chat.unbind(g.id, null);
    }

    JSONObject view(Req r, String gid) {
        Group g = memberGroup(gid, r.uid);
        Photo p = g.viewPid == null ? null : photos.get(g.viewPid);
        if (p == null) {
            p = newPhoto(g, r.uid);
            p.conversation = true;
            p.original = p.thumbnail = "placeholder.png";
            g.viewPid = p.id;
        }
        return Req.obj("photo", photoJson(p, r.uid, r.base()));
    }

    private Photo newPhoto(Group g, String uid) {
        Photo p = new Photo();
        p.id = String.valueOf(++photoSeq);
        p.gid = g.id;
        p.createdBy = uid;
        p.createdAt = now();
        photos.put(p.id, p);
        return p;
    }

    JSONObject groupPhotos(Req r, String gid) {
        Group g = memberGroup(gid, r.uid);
        long limit = Math.min(r.num("limit", 20), 100);
        if (limit < 1) throw ApiError.bad("The limit must be positive.");
        List<Photo> all = photos.values().stream().filter(p -> p.gid.equals(g.id) && !p.conversation)
                .sorted(Comparator.comparingLong((Photo p) -> p.createdAt).thenComparingLong(p -> Long.parseLong(p.id)).reversed())
                .collect(Collectors.toList());
        String upto = r.get("upto");
        if (upto != null && !upto.isEmpty()) {
            int idx = -1;
            for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(upto)) idx = i;
            if (idx < 0) throw ApiError.bad("The paging cursor is not a photo of this album.");
            all = all.subList(idx + 1, all.size());
        }
        List<Photo> page;
        String next = null;
        String sinceS = r.get("since");
        if (sinceS != null && !sinceS.isEmpty()) {
            long since = r.num("since", 0);
            List<Photo> q = all.stream().filter(p -> p.createdAt > since).collect(Collectors.toList());
            page = q.subList(Math.max(0, q.size() - (int) limit), q.size());
        } else {
            page = all.subList(0, (int) Math.min(limit, all.size()));
            if (all.size() > page.size()) next = page.get(page.size() - 1).id;
        }
        boolean user = r.flag("user");
        return Req.list(page.stream().map(p -> photoElement(p, r.uid, r.base(), user)).collect(Collectors.toList()), next);
    }

    JSONObject places(Req r, String gid) {
        Group g = memberGroup(gid, r.uid);
        return Req.list(g.places.stream().map(p -> Req.obj("location", p)).collect(Collectors.toList()), null);
    }

    /** Decrypts a location cipher text to {"latitude","longitude","place"}. */
    static JSONObject location(String cipher) {
        String plain = PhoneCipher.decrypt(cipher);
        try {
            JSONObject o = new JSONObject(plain == null ? "" : plain);
            double lat = o.getDouble("latitude"), lon = o.getDouble("longitude");
            return Req.obj("latitude", lat, "longitude", lon, "place", o.optString("place", ""));
        } catch (JSONException e) {
            throw ApiError.bad("The location could not be read.");
        }
    }

    JSONObject addPlace(Req r, String gid) {
        Group g = memberGroup(gid, r.uid);
        JSONObject loc = location(r.require("location"));
        if (loc.optString("place").trim().isEmpty()) throw ApiError.bad("The place needs a name.");
        Req.put(loc, "created_at", now());
        Req.put(loc, "created_by", r.uid);
        g.places.add(loc);
        return Req.obj("location", loc);
    }

    // ------------------------------------------------------------------ invitations

    private List<JSONObject> invitationList(java.util.function.Predicate<Invitation> which, String base) {
        return invitations.values().stream().filter(which)
                .sorted(Comparator.comparingLong((Invitation i) -> i.createdAt).thenComparingLong(i -> Long.parseLong(i.id)).reversed())
                .map(i -> invitationJson(i, base)).collect(Collectors.toList());
    }

    JSONObject received(Req r) {
        return Req.list(invitationList(i -> i.to.equals(r.uid) && "pending".equals(i.status), r.base()), null);
    }

    JSONObject sent(Req r) {
        return Req.list(invitationList(i -> i.createdBy.equals(r.uid), r.base()), null);
    }

    private Invitation invitation(String iid) {
        Invitation inv = invitations.get(iid);
        if (inv == null) throw ApiError.notFound("This invitation does not exist.");
        return inv;
    }

    private Invitation invite(Group g, String from, String to) {
        Invitation inv = new Invitation();
        inv.id = String.valueOf(++invitationSeq);
        inv.createdAt = now();
        inv.createdBy = from;
        inv.to = to;
        inv.gid = g.id;
        inv.status = "pending";
        invitations.put(inv.id, inv);
        recordInvite(inv);
        return inv;
    }

    private void recordInvite(Invitation inv) {
        Event e = event("group-invite", inv.gid, List.of(inv.createdBy));
        e.whom = inv.to;
        record(e, 0, new HashSet<>(List.of(inv.to)));
    }

    JSONObject accept(Req r, String iid) {
        Invitation inv = invitation(iid);
        if (!inv.to.equals(r.uid)) throw ApiError.notFound("This invitation does not exist.");
        if (!"pending".equals(inv.status)) throw ApiError.conflict("This invitation is no longer pending.");
        Group g = groups.get(inv.gid);
        inv.status = "accepted";
        if (!g.members.containsKey(r.uid)) {
            g.members.put(r.uid, new Member("member", now()));
            record(event("group-add", g.id, List.of(r.uid)), 0, null);
        }
        return Req.obj("group", groupJson(g, r.base()));
    }

    JSONObject decline(Req r, String iid) {
        Invitation inv = invitation(iid);
        if (!inv.to.equals(r.uid)) throw ApiError.notFound("This invitation does not exist.");
        if (!"pending".equals(inv.status)) throw ApiError.conflict("This invitation is no longer pending.");
        inv.status = "declined";
        Event e = event("group-decline", inv.gid, List.of(r.uid));
        e.whom = inv.createdBy;
        record(e, 0, new HashSet<>(List.of(inv.createdBy)));
        return new JSONObject();
    }

    JSONObject resend(Req r, String iid) {
        Invitation inv = invitation(iid);
        Group g = groups.get(inv.gid);
        if (!inv.createdBy.equals(r.uid) || !g.members.containsKey(r.uid)) {
            throw ApiError.forbidden("Only the inviter, while still a member, can resend this invitation.");
        }
        if (g.members.containsKey(inv.to)) throw ApiError.conflict("This user is already a member of the album.");
        if ("accepted".equals(inv.status)) throw ApiError.conflict("This invitation was already accepted.");
        if (!users.containsKey(inv.to)) throw ApiError.notFound("The invited user does not exist any more.");
        inv.status = "pending";
        inv.createdAt = now();
        recordInvite(inv);
        return invitationJson(inv, r.base());
    }

    JSONObject inviteToGroup(Req r, String gid) {
        Group g = memberGroup(gid, r.uid);
        List<String> uids = r.all("uids[]");
        if (uids.isEmpty()) throw ApiError.bad("Choose at least one user to invite.");
        for (String uid : uids) if (!users.containsKey(uid)) throw ApiError.bad("One of the users to invite does not exist.");
        List<JSONObject> out = new ArrayList<>();
        for (String uid : new LinkedHashSet<>(uids)) {
            if (uid.equals(r.uid) || g.members.containsKey(uid)) continue;
            boolean pending = invitations.values().stream()
                    .anyMatch(i -> i.gid.equals(g.id) && i.to.equals(uid) && "pending".equals(i.status));
            if (pending) continue;
            out.add(invitationJson(invite(g, r.uid, uid), r.base()));
        }
        return Req.list(out, null);
    }

    JSONObject inviteOrbi(Req r) {
        String orbi = r.get("imin") == null ? "" : r.get("imin").trim();
        if (orbi.isEmpty()) throw ApiError.bad("Give the Orbi id of the user to invite.");
        User me = users.get(r.uid), them = null;
        for (User u : users.values()) if (orbi.equals(u.orbiId)) them = u;
        if (them == null) throw ApiError.notFound("No user has this Orbi id.");
        if (them == me) throw ApiError.bad("You cannot invite yourself.");
        for (Invitation i : invitations.values()) {
            if (i.createdBy.equals(me.id) && i.to.equals(them.id) && "pending".equals(i.status)) return invitationJson(i, r.base());
        }
        Group g = newGroup(me.name + " & " + them.name, me.id);
        return invitationJson(invite(g, me.id, them.id), r.base());
    }

    // ------------------------------------------------------------------ photos

    JSONObject post(Req r, String parentPid) {
        Group g;
        Photo parent = null;
        if (parentPid == null) {
            g = memberGroup(r.require("group"), r.uid);
        } else {
            parent = memberPhoto(parentPid, r.uid);
            g = groups.get(parent.gid);
        }
        byte[] bytes = r.files.get("image");
        if (bytes == null) throw ApiError.bad("The photo is missing.");
        String desc = r.get("desc"), place = r.get("place"), locCipher = r.get("location");
        JSONObject loc = locCipher == null || locCipher.isEmpty() ? null : location(locCipher);
        Img orig = images.storeUpload(bytes);
        Img thumb = images.thumbnail(orig);
        Photo p = newPhoto(g, r.uid);
        p.original = orig.name;
        p.thumbnail = thumb.name;
        p.desc = desc == null ? "" : desc;
        p.place = place;
        p.location = loc;
        if (parent == null) {
            Event e = event("post", g.id, List.of(r.uid));
            e.photo = p.id;
            record(e, 0, null);
            return Req.obj("photo", photoJson(p, r.uid, r.base()), "profile", userJson(r.uid, r.base()));
        }
        p.inReplyTo = parent.id;
        parent.nreplies++;
        Event e = event("reply", g.id, List.of(r.uid));
        e.photo = p.id;
        e.inReplyTo = parent.id;
        record(e, 0, null);
        return Req.obj("photo", photoJson(p, r.uid, r.base()));
    }

    JSONObject getPhoto(Req r, String pid) {
        Photo p = memberPhoto(pid, r.uid);
        return photoElement(p, r.uid, r.base(), r.flag("user"));
    }

    JSONObject like(Req r, String pid, boolean like) {
        Photo p = memberPhoto(pid, r.uid);
        if (like != p.likes.containsKey(r.uid)) {
            long t = now();
            if (like) p.likes.put(r.uid, t);
            else p.likes.remove(r.uid);
            Event e = event(like ? "like" : "unlike", p.gid, List.of(r.uid));
            e.photo = p.id;
            record(e, t, null);
        }
        return Req.obj("photo", photoJson(p, r.uid, r.base()));
    }

    /** A comment, posted over HTTP or through the chat socket's COMMENT packet. */
    Comment comment(String uid, Photo p, String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty() || t.length() > 1000) throw ApiError.bad("A comment must be 1 to 1000 characters long.");
        Comment c = new Comment();
        c.id = String.valueOf(++commentSeq);
        c.pid = p.id;
        c.text = t;
        c.createdBy = uid;
        c.createdAt = now();
        comments.put(c.id, c);
        p.ncomments++;
        Event e = event("comment", p.gid, List.of(uid));
        e.inReplyTo = p.id;
        e.comment = c.id;
        record(e, c.createdAt, null);
        if (server.chat != null) {
            server.chat.sendToRoom(p.gid, ChatServer.USERCOMMENT, (to, base) -> {
                JSONObject u = userJson(uid, base);
                return u == null ? null : new Object[] {p.id, u.toString(), c.createdAt, c.text};
            });
        }
        return c;
    }

    JSONObject comment(Req r, String pid) {
        Photo p = memberPhoto(pid, r.uid);
        return Req.obj("comment", commentJson(comment(r.uid, p, r.require("comment"))));
    }

    JSONObject photoFeeds(Req r, String pid) {
        Photo p = memberPhoto(pid, r.uid);
        long since = r.num("since", Long.MIN_VALUE);
        List<Event> evs = new ArrayList<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            if (e.when <= since || !PHOTO_FEED_KINDS.contains(e.kind)) continue;
            String target = e.kind.equals("like") || e.kind.equals("unlike") || e.kind.equals("seen") ? e.photo : e.inReplyTo;
            if (pid.equals(target)) evs.add(e);
        }
        List<JSONObject> out = mergeAndRender(evs, mergeMs(r), r.uid, r.base());
        java.util.Collections.reverse(out);
        JSONObject resp = Req.list(out, null);
        if (!p.conversation && !p.createdBy.equals(r.uid) && p.seens.add(r.uid)) {
            Event e = event("seen", p.gid, List.of(r.uid));
            e.photo = p.id;
            record(e, 0, null);
        }
        return resp;
    }

    private void checkLock(Photo p, String uid) {
        if (p.lockHolder != null && !p.lockHolder.equals(uid) && p.lockUntil > System.currentTimeMillis()) {
            User h = users.get(p.lockHolder);
            throw new ApiError(409, "locked", (h == null ? "Another user" : h.name) + " is drawing on this photo right now.");
        }
    }

    JSONObject lock(Req r, String pid) {
        Photo p = memberPhoto(pid, r.uid);
        checkLock(p, r.uid);
        p.lockHolder = r.uid;
        p.lockUntil = System.currentTimeMillis() + LOCK_MS;
        return Req.obj("locked_until", p.lockUntil);
    }

    JSONObject unlock(Req r, String pid) {
        Photo p = memberPhoto(pid, r.uid);
        if (r.uid.equals(p.lockHolder)) p.lockHolder = null;
        return new JSONObject();
    }

    JSONObject overlay(Req r, String pid) {
        Photo p = memberPhoto(pid, r.uid);
        checkLock(p, r.uid);
        byte[] drawing = r.files.get("image");
        if (drawing == null) throw ApiError.bad("The drawing is missing.");
        Img orig = images.overlay(images.get(p.original), drawing);
        p.original = orig.name;
        p.thumbnail = images.thumbnail(orig).name;
        p.lockHolder = null;
        Event e = event("overlay", p.gid, List.of(r.uid));
        e.inReplyTo = p.id;
        record(e, 0, null);
        return Req.obj("photo", photoJson(p, r.uid, r.base()));
    }

    // ------------------------------------------------------------------ stickers, stopwatch

    JSONObject stickers(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < stickers.size(); i++) {
            out.add(Req.obj("id", String.valueOf(i + 1), "image", Images.json(images.get(stickers.get(i)), r.base())));
        }
        return Req.list(out, null);
    }

    JSONObject recordStopwatch(Req r) {
        if (r.get("total") == null) throw ApiError.bad("The parameter 'total' is missing.");
        long total = r.num("total", 0), at = r.num("at", System.currentTimeMillis());
        if (total < 0) throw ApiError.bad("The total must not be negative.");
        users.get(r.uid).stopwatch.add(new long[] {at, total});
        return new JSONObject();
    }

    JSONObject ranks(Req r) {
        long period = r.num("period", 0);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone), start, end;
        if (period == 0) { start = today; end = today.plusDays(1); }
        else if (period == 1) { start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); end = start.plusWeeks(1); }
        else if (period == 2) { start = today.withDayOfMonth(1); end = start.plusMonths(1); }
        else throw ApiError.bad("The period must be 0, 1 or 2.");
        long from = start.atStartOfDay(zone).toInstant().toEpochMilli(), to = end.atStartOfDay(zone).toInstant().toEpochMilli();
        List<Object[]> totals = new ArrayList<>();
        for (User u : users.values()) {
            long sum = 0;
            boolean any = false;
            for (long[] s : u.stopwatch) if (s[0] >= from && s[0] < to) { sum += s[1]; any = true; }
            if (any) totals.add(new Object[] {u.id, sum});
        }
        totals.sort(Comparator.comparingLong((Object[] a) -> (Long) a[1]).reversed()
                .thenComparingLong(a -> Long.parseLong((String) a[0])));
        List<JSONObject> out = new ArrayList<>();
        for (Object[] t : totals) out.add(Req.obj("profile", userJson((String) t[0], r.base()), "total", t[1]));
        return Req.list(out, null);
    }

    // ------------------------------------------------------------------ chat socket support

    /** SUBSCRIBE: returns the uid, or throws the error to send. */
    String subscribe(String room, String token) {
        String uid = token == null ? null : tokens.get(token);
        if (uid == null || !users.containsKey(uid)) throw ApiError.invalidToken();
        memberGroup(room, uid);
        return uid;
    }

    /** COMMENT packet 30 from a connection subscribed to room. */
    void socketComment(String token, String room, String pid, String text) {
        if (token == null) throw ApiError.forbidden("Subscribe to a room before commenting.");
        String uid = tokens.get(token);
        if (uid == null || !users.containsKey(uid)) throw ApiError.invalidToken();
        if (room == null) throw ApiError.forbidden("Subscribe to a room before commenting.");
        Photo p = photos.get(pid);
        if (p == null) throw ApiError.notFound("This photo does not exist.");
        if (!p.gid.equals(room)) throw ApiError.forbidden("This photo is not in the room you are subscribed to.");
        memberGroup(room, uid);
        comment(uid, p, text);
    }

    String baseFor(String token) { return lastBase.get(token); }
}
