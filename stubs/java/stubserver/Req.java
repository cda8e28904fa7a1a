// Stand-in replacement for the app's backend (in memory, for tests and local runs):
// one parsed HTTP request (query string, urlencoded or multipart body) and small JSON helpers.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Req {
    final String method, path, host;
    final Map<String, List<String>> query = new LinkedHashMap<>();
    final Map<String, List<String>> body = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Set by the router once the token is checked. */
    String uid;

    Req(HttpExchange ex, String path, String defaultHost) throws IOException {
        this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        this.path = path;
        String h = ex.getRequestHeaders().getFirst("Host");
        this.host = (h == null || h.isBlank()) ? defaultHost : h.trim();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
        byte[] raw = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String lct = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
        if (lct.startsWith("multipart/form-data")) {
            parseMultipart(raw, boundary(ct));
        } else if (raw.length > 0) {
            parseUrlEncoded(new String(raw, StandardCharsets.UTF_8), body);
        }
    }

    /** Base of absolute URLs: http://<Host>/v1 */
    String base() { return "http://" + host + StubServer.PREFIX; }

    /** The Host header without its port (for the chat host). */
    String hostName() {
        if (host.startsWith("[")) {
            int e = host.indexOf(']');
            return e > 0 ? host.substring(0, e + 1) : host;
        }
        int c = host.lastIndexOf(':');
        return c >= 0 ? host.substring(0, c) : host;
    }

    /** First value of key: the query first, then the body. */
    String get(String key) {
        List<String> v = query.get(key);
        if (v == null || v.isEmpty()) v = body.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Every value of a repeated key, in order (query values, then body values). */
    List<String> all(String key) {
        List<String> out = new ArrayList<>();
        if (query.get(key) != null) out.addAll(query.get(key));
        if (body.get(key) != null) out.addAll(body.get(key));
        return out;
    }

    String require(String key) {
        String v = get(key);
        if (v == null) throw ApiError.bad("The parameter '" + key + "' is missing.");
        return v;
    }

    boolean flag(String key) { return "1".equals(get(key)) || "true".equals(get(key)); }

    /** Optional integer; bad-request when present but not a number. */
    long num(String key, long dflt) {
        String v = get(key);
        if (v == null || v.isEmpty()) return dflt;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw ApiError.bad("The parameter '" + key + "' must be a number.");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                add(into, URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw ApiError.bad("The request is not correctly encoded.");
            }
        }
    }

    private static void add(Map<String, List<String>> m, String k, String v) {
        m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }

    private static String boundary(String ct) {
        for (String p : ct.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring(9).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        throw ApiError.bad("The multipart request has no boundary.");
    }

    private void parseMultipart(byte[] raw, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        if (pos < 0) throw ApiError.bad("The multipart request is malformed.");
        while (true) {
            pos += delim.length;
            if (pos + 1 < raw.length && raw[pos] == '-' && raw[pos + 1] == '-') return; // closing delimiter
            int headStart = indexOf(raw, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headStart < 0) return;
            headStart += 2;
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) throw ApiError.bad("The multipart request is malformed.");
            String headers = new String(raw, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int dataEnd = indexOf(raw, next, dataStart);
            if (dataEnd < 0) throw ApiError.bad("The multipart request is malformed.");
            String name = null;
            boolean isFile = false;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
                name = dispositionParam(line, "name");
                isFile = dispositionParam(line, "filename") != null;
            }
            byte[] data = java.util.Arrays.copyOfRange(raw, dataStart, dataEnd);
            if (name != null) {
                if (isFile) files.put(name, data);
                else add(body, name, new String(data, StandardCharsets.UTF_8));
            }
            pos = dataEnd + 2;
        }
    }

    private static String dispositionParam(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq < 0 || !p.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String v = p.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- JSON helpers: null values are skipped, so no JSON null is ever sent ----

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String k, Object v) {
        try {
            if (v != null) o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** {"list":{"elements":[…],"next":…}}; next omitted when null. */
    static JSONObject list(Collection<?> elements, String next) {
        JSONArray a = new JSONArray();
        for (Object e : elements) a.put(e);
        return obj("list", obj("elements", a, "next", next));
    }
}
