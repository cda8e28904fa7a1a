/*
 * Wraps the app's HTTP API: the public request methods turn flat key/value arrays into a query
 * string, a URL-encoded form or a multipart body, then all go through request(), which sends the
 * call, reads the reply and turns it into a JSONObject or an APIException. The named helpers build
 * paths and parameters for single endpoints, and some parse the reply into models. apiBase is
 * static state shared by every call and can be changed at run time with setAPIBase. The
 * client-side helpers encrypt phone numbers and locations, hash phone numbers, and build headers
 * without any network call.
 */
package is.move.ltbl.pipi.network;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import is.move.ltbl.pipi.App;
import is.move.ltbl.pipi.models.Location;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.models.Room;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.utils.Country;
import is.move.ltbl.pipi.utils.Shared;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the app's HTTP API. Parameters are flat key/value arrays; a pair whose value is null is
 * dropped, and a call made with a token sends it as the "token" parameter. Every failure comes out
 * as an APIException whose error code is never null.
 */
public class APIHelper {
	private static final String TAG = "APIHelper";

	public static String apiBase = "http://test.service.example:5000/v1";

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	private static final byte[] CIPHER_KEY = { 'p', 'i', 'p', 'i', '-', 's', 'e', 'r', 'v', 'e', 'r', '-', 'k', 'e', 'y', '1' };
	/**
	 * Uses the URL-safe alphabet with no '=' padding and no line breaks, so encrypted text can go
	 * in a URL or form value as is; decryptPhone must decode with the same flags.
	 */
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	public static String getAPIBase() {
		return apiBase;
	}

	public static void setAPIBase(String base) {
		// Drops one trailing slash, because every path starts with "/"; for example, "x/v1/"
		// becomes "x/v1", so "/g" yields "x/v1/g" rather than "x/v1//g".
		apiBase = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	/*** PRIMITIVES ***/
	public static JSONObject requestGet(String path, String token) throws APIException {
		return requestGet(path, new String[] {}, token);
	}

	public static JSONObject requestGet(String path, String[] kv, String token) throws APIException {
		// The token pair comes last, and a null token is dropped; for example, "/u/all" with limit
		// 20, offset 0 and token t gives "/u/all?limit=20&offset=0&token=t".
		String query = encodeForm(withToken(kv, token));
		String url = apiBase + path;
		if (query.length() > 0) {
			// A path that already has a query gets the pairs after '&' instead of a second '?'.
			url += (path.contains("?") ? "&" : "?") + query;
		}
		return request("GET", url, null, null);
	}

	public static JSONObject requestPost(String path, String[] kv) throws APIException {
		return postForm(path, kv);
	}

	public static JSONObject requestPost(String path, String[] kv, String token) throws APIException {
		return postForm(path, withToken(kv, token));
	}

	public static JSONObject requestPost(String path, String token) throws APIException {
		return postForm(path, withToken(new String[] {}, token));
	}

	public static JSONObject requestPostMultipart(String path, String[] kv, String[] partNames, String[] mimeTypes, InputStream[] streams) throws APIException {
		// The boundary changes with each call; it must not occur inside any part, or the server
		// would split the body there.
		String boundary = "----pipi" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// Stepping by two with i + 1 < length ignores a trailing key that has no value, and a
			// null value drops its pair, as in encodeForm.
			for (int i = 0; i + 1 < kv.length; i += 2) {
				if (kv[i + 1] == null) continue;
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n").getBytes("UTF-8"));
				body.write(kv[i + 1].getBytes("UTF-8"));
				body.write("\r\n".getBytes("UTF-8"));
			}
			// Walks partNames, so mimeTypes and streams must be at least as long; a null stream
			// skips its part.
			for (int i = 0; i < partNames.length; i++) {
				if (streams[i] == null) continue;
				// Only the MIME type picks the filename: "image/png" gives image.png, and any
				// other type gives image.jpg.
				String filename = "image/png".equals(mimeTypes[i]) ? "image.png" : "image.jpg";
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + partNames[i] + "\"; filename=\"" + filename
						+ "\"\r\nContent-Type: " + mimeTypes[i] + "\r\n\r\n").getBytes("UTF-8"));
				// The whole stream is copied into memory, because request() sends the body with a
				// fixed length.
				copy(streams[i], body);
				body.write("\r\n".getBytes("UTF-8"));
			}
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (InterruptedIOException e) {
			throw new CanceledAPIException();
		} catch (IOException e) {
			throw new APIException("connection-failure", "failed to read the upload: " + e.getMessage());
		}
		return request("POST", apiBase + path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	public static JSONObject requestPostMultipart(String path, String[] kv, String[] partNames, String[] mimeTypes, InputStream[] streams, String token) throws APIException {
		return requestPostMultipart(path, withToken(kv, token), partNames, mimeTypes, streams);
	}

	private static JSONObject postForm(String path, String[] kv) throws APIException {
		try {
			// The form goes in the body, so a POST never puts its parameters or token in the URL.
			return request("POST", apiBase + path, "application/x-www-form-urlencoded; charset=UTF-8", encodeForm(kv).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String[] withToken(String[] kv, String token) {
		// Copies the array and puts the token pair at the end; the caller's array is left as it
		// was.
		String[] res = Arrays.copyOf(kv, kv.length + 2);
		res[kv.length] = "token";
		res[kv.length + 1] = token;
		return res;
	}

	private static String encodeForm(String[] kv) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				if (kv[i + 1] == null) continue;
				// An '&' goes before every pair except the first that is written, so skipped null
				// pairs leave no stray separators.
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// Reads until read() returns -1; the stream stays open, so the caller closes it.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	private static JSONObject request(String method, String url, String contentType, byte[] body) throws APIException {
		// A thread that is already interrupted never opens a connection.
		if (Thread.interrupted()) {
			throw new CanceledAPIException();
		}
		Log.d(TAG, method + " " + url);
		HttpURLConnection conn = null;
		int status;
		String text;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			conn.setRequestProperty("User-Agent", getAgentString());
			conn.setRequestProperty("Accept-Language", Shared.getAcceptLanguageHeader());
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// Fixed-length mode sends the body without chunked encoding and with no extra
				// buffering by the connection.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			status = conn.getResponseCode();
			// Replies of 400 and above come from the error stream, which can be null; the text is
			// then "", which fails to parse below and gives "bad-response".
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, buf);
				in.close();
			}
			text = buf.toString("UTF-8");
		} catch (IOException e) {
			// SocketTimeoutException is itself an InterruptedIOException, so it is excluded here:
			// a timeout becomes "connection-failure", and only a real interrupt becomes a cancel.
			if ((e instanceof InterruptedIOException && !(e instanceof java.net.SocketTimeoutException)) || Thread.interrupted()) {
				throw new CanceledAPIException();
			}
			throw new APIException("connection-failure", e.toString());
		} finally {
			if (conn != null) {
				// Runs on success and on failure, so no connection is left open.
				conn.disconnect();
			}
		}
		// Checked again after reading, so a call canceled during the transfer throws instead of
		// returning its reply.
		if (Thread.interrupted()) {
			throw new CanceledAPIException();
		}

		JSONObject json;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			// The status is kept with the error, so a non-JSON error page still reports its HTTP
			// code.
			throw new APIException(status, "bad-response", "the server's reply is not a JSON object");
		}
		if (status >= 400) {
			String error = json.optString("error", null);
			if (error == null) {
				throw new APIException(status, "bad-response", "the server's reply has no error code");
			}
			// The server's "error" value becomes the error code, and "message" falls back to that
			// code when it is missing.
			throw new APIException(status, error, json.optString("message", error));
		}
		return json;
	}

	/*** NAMED HELPERS ***/
	private static JSONObject changeMe(String key, String value, String token) throws APIException {
		// Sends one pair; a null value drops the pair, so the POST then carries only the token.
		return requestPost("/u/me", new String[] { key, value }, token);
	}

	public static JSONObject changeMyName(String name, String token) throws APIException {
		return changeMe("name", name, token);
	}

	public static JSONObject changeMyPassword(String password, String token) throws APIException {
		return changeMe("password", password, token);
	}

	public static JSONObject changeMyScore(String score, String token) throws APIException {
		return changeMe("score", score, token);
	}

	public static JSONObject changeMySchool(String school, String token) throws APIException {
		return changeMe("school", school, token);
	}

	public static JSONObject changeMyLocation(String local, String token) throws APIException {
		return changeMe("local", local, token);
	}

	public static JSONObject changeMysignature(String signature, String token) throws APIException {
		return changeMe("signature", signature, token);
	}

	public static JSONObject changeMyGender(int gender, String token) throws APIException {
		return changeMe("gender", String.valueOf(gender), token);
	}

	public static JSONObject changeMyImageTo(InputStream image, String token) throws APIException {
		return requestPostMultipart("/u/me", new String[] {}, new String[] { "image" }, new String[] { "image/jpeg" }, new InputStream[] { image }, token);
	}

	public static JSONObject doUnregister(String token) throws APIException {
		return requestPost("/u/me/unregister", token);
	}

	/**
	 * Expects {"list":{"elements":[...]}}; a missing key throws JSONException, and an empty array
	 * gives an empty list.
	 */
	private static ArrayList<User> usersOf(JSONObject response) throws JSONException {
		JSONArray elements = response.getJSONObject("list").getJSONArray("elements");
		ArrayList<User> users = new ArrayList<User>();
		for (int i = 0; i < elements.length(); i++) {
			users.add(User.fromJSON(elements.getJSONObject(i)));
		}
		return users;
	}

	public static ArrayList<User> getMyRoomies(String token) throws APIException, JSONException {
		return usersOf(requestGet("/u/me/roomies", token));
	}

	public static ArrayList<User> getAllRoomies(int limit, int offset, String token) throws APIException, JSONException {
		return usersOf(requestGet("/u/all", new String[] { "limit", String.valueOf(limit), "offset", String.valueOf(offset) }, token));
	}

	public static Room createRoom(InputStream image, String[] kv, String token) throws APIException, JSONException {
		JSONObject response;
		if (image == null) {
			// With no image the room is created from a URL-encoded form; with an image the same
			// pairs go as multipart fields next to an "image" part, both to "/g".
			response = requestPost("/g", kv, token);
		} else {
			response = requestPostMultipart("/g", kv, new String[] { "image" }, new String[] { "image/jpeg" }, new InputStream[] { image }, token);
		}
		return Room.fromJSON(response);
	}

	public static Photo createPhotoView(String gid, String token) throws APIException, JSONException {
		return Photo.fromJSON(requestPost("/g/" + gid + "/view", token), null);
	}

	public static Room getRoomInfo(String gid, String token) throws APIException, JSONException {
		return Room.fromJSON(requestGet("/g/" + gid, token));
	}

	public static ArrayList<User> getRoomiesInRoom(String gid, String token) throws APIException, JSONException {
		return usersOf(requestGet("/g/" + gid + "/members", token));
	}

	public static void sendInviteToRoom(String gid, String[] uids, String token) throws APIException {
		// Every uid repeats the key "uids[]"; for example, uids {a, b} encode as
		// "uids%5B%5D=a&uids%5B%5D=b", because URLEncoder escapes the brackets.
		String[] kv = new String[uids.length * 2];
		for (int i = 0; i < uids.length; i++) {
			kv[i * 2] = "uids[]";
			kv[i * 2 + 1] = uids[i];
		}
		requestPost("/g/" + gid + "/invitations", kv, token);
	}

	public static void resendInvitation(String iid, String token) throws APIException {
		requestPost("/u/me/invitations/" + iid + "/resend", token);
	}

	public static void leaveRoom(String gid, String uid, String token) throws APIException {
		// Leaving sets the member's permission to "none" on the members endpoint, with no separate
		// leave path.
		requestPost("/g/" + gid + "/members", new String[] { "member", uid, "perm", "none" }, token);
	}

	/*** CLIENT-SIDE HELPERS ***/
	private static byte[] cipher(int mode, byte[] input) throws GeneralSecurityException {
		// A new Cipher is built on each call, because a Cipher instance is not safe to share
		// between threads.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(CIPHER_KEY, "AES"));
		return c.doFinal(input);
	}

	private static String encrypt(String plain) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, plain.getBytes("UTF-8")), BASE64_FLAGS);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Encrypts "+ICC:number" as the server expects phone numbers.
	 */
	public static String encryptPhone(String phone) {
		return encrypt(phone);
	}

	/**
	 * The inverse of encryptPhone; null when the text does not decrypt.
	 */
	public static String decryptPhone(String encrypted) {
		try {
			// Any failure, such as bad Base64, bad padding or a wrong length, is logged and
			// becomes null instead of an exception.
			return new String(cipher(Cipher.DECRYPT_MODE, Base64.decode(encrypted, BASE64_FLAGS)), "UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "decryptPhone failed", e);
			return null;
		}
	}

	/**
	 * Lowercase hex SHA-1 of a normalized number such as "82 01012345678".
	 */
	public static String digestPhone(String normalized) {
		try {
			// SHA-1 gives 20 bytes, which make 40 hex digits; masking with 0xff turns each byte
			// into 0 to 255, so each one formats as exactly two digits.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(normalized.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * "+ICC:" for the SIM's country, "+82:" when it is unknown.
	 */
	public static String getMCCPrefix(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm.getSimCountryIso();
		Country country = (iso == null || iso.length() == 0) ? null : Country.getCountryFromAlpha2(iso);
		// A missing SIM country, an unknown code or a country without an ICC all fall back to
		// "82".
		String icc = (country == null || country.getICC() == null) ? "82" : country.getICC();
		return "+" + icc + ":";
	}

	public static String encryptLocation(Location location) {
		try {
			JSONObject json = new JSONObject();
			// Uses the same keys that Location.fromJSON reads, so the decrypted JSON can be parsed
			// back into a Location.
			json.put("latitude", location.getLatitude());
			json.put("longitude", location.getLongitude());
			json.put("place", location.getPlaceName() == null ? "" : location.getPlaceName());
			return encrypt(json.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getAgentString() {
		// Built from the app version, the Android release and the device model, and sent as the
		// User-Agent on every request.
		return "Roomie/" + Shared.getAppVersion(App.getContext()) + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
