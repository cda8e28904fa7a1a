/*
 * Handles push messaging for the app. Each incoming message's flat string extras are rebuilt into
 * the JSON shape of a feed item. From that item it builds a notification, whose tap opens a photo,
 * invitation, album or the user feeds. It also broadcasts an intent for the feed item under the
 * FEED permission. On registration it posts the registration ID, with the saved token and a device
 * identifier, to the server, and only on success marks the device as registered with GCMRegistrar.
 */
package is.move.ltbl.pipi.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import is.move.ltbl.pipi.App;
import is.move.ltbl.pipi.Manifest;
import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.FeedItem;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.utils.Shared;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private final static String TAG = "GCMIntentService";
	
	/**
	 * Filled by loadPreferences from the shared preferences; only token is used in this class.
	 */
	protected String uid;
	protected String token;
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	protected void loadPreferences(Context context)
	{
		SharedPreferences pref = Shared.getPreferences(context);
		uid = pref.getString("uid", null);
		token = pref.getString("token", null);
	}
	
	/**
	 * The returned value is sent to the server as device_id with the push token.
	 */
	protected String getDeviceIdentifier(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// This ANDROID_ID value is a known bogus one; fall back to the telephony device ID.
		if("9774d56d682e549c".equals(id)) 
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
 		}
		
		return id;
	}
	
	@Override
	protected void onError(Context context, String errorId) 
	{
		Log.e(TAG, "Registration failed: " + errorId);
	}
	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Bundle data = intent.getExtras();
		
		// Try to parse JSON
		ConstructedFeedItem feed = null;
		try 
		{
			feed = ConstructedFeedItem.fromBundle(data);
		} 
		catch (JSONException e) 
		{
			// Without a feed item there is no message to show.
			Log.w(TAG, "onMessage: cannot read the feed item", e);
			return;
		}

		String title = "Roomie";
		int icon = R.drawable.icon_android_notification;
		// The photo id falls back to in_reply_to. replace removes every "g:" or "p:", so "g:abc"
		// becomes "abc".
		String gid = data.getString("group");
		String pid = data.getString("photo");
		if(pid == null) pid = data.getString("in_reply_to");
		if(gid != null) gid = gid.replace("g:", "");
		if(pid != null) pid = pid.replace("p:", "");
		// Setting the low bit keeps every group id nonzero: a hash of 4 gives 5 and -2 gives -1.
		// Messages without a group all share id 0. Each group's newest message replaces its
		// previous one.
		int notificationId = (gid == null) ? 0 : (gid.hashCode() | 1);

		App app = (App) getApplication();
		// The text is built by the feed item from the app's contacts, not taken from the sent
		// "message" extra, which is only logged.
		String message = feed.getMessage(app.getContacts());
		
		Log.d(TAG, "onMessage: received kind=" + feed.kind + " when=" + feed.when + " gid=" + gid + " pid=" + pid + " notificationId=" + notificationId);
		Log.d(TAG, "onMessage: sent message \"" + data.getString("message") + "\"");
		Log.d(TAG, "onMessage: constructed message \"" + message + "\"");
		
		Notification notification = new Notification(icon, message, System.currentTimeMillis());
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		
		// Target choice: a group with a photo opens the photo; group-invite opens the invitation;
		// any other kind except group-decline opens the album. Everything else, including a
		// decline or no group, opens the user feeds.
		Intent notificationIntent = null;
		if(gid != null) {
			if(pid != null) {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse("content://is.move.ltbl.pipi/photo/" + gid + "/" + pid));
			}
			else if(feed.kind.equals("group-invite")) {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse("content://is.move.ltbl.pipi/invitation/?back_to_group=" + gid));
			}
			else if(!feed.kind.equals("group-decline")) {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse("content://is.move.ltbl.pipi/album/" + gid));
			}
		}
		if(notificationIntent == null) {
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse("content://is.move.ltbl.pipi/userfeeds"));
		}
		notificationIntent.putExtra("from_push", true);
		notificationIntent.putExtra("notification_type", feed.kind);
		// FLAG_CANCEL_CURRENT drops a matching earlier PendingIntent so these extras take effect;
		// FLAG_ONE_SHOT lets it fire once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, title, message, contentIntent);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		nm.notify(notificationId, notification);
		// Open album and photo screens listening for this kind refresh.
		context.sendBroadcast(feed.getIntent(), Manifest.permission.FEED);
	}
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		String deviceId;
		
		loadPreferences(context);
		
		// Without a token nothing is posted, and setRegisteredOnServer is not called.
		if(null == token)
		{
			Log.w(TAG, "token not available, cannot push tokens");
			return;
		}
		
		deviceId = getDeviceIdentifier(context);
		try 
		{
			// Parameters are alternating name/value pairs.
			APIHelper.requestPost("/u/me/push-tokens", new String[] { "service", "ac2dm", "device_id", deviceId, "push_token", registrationId }, token);
			Log.d(TAG, "Stored registration ID " + registrationId);
		} 
		catch (APIException e) 
		{
			Log.e(TAG, "Fail to add push tokens", e);
			return;
		}
		
		// Reached only after the post succeeded.
		GCMRegistrar.setRegisteredOnServer(context, true);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		Log.d(TAG, "unregistered from C2DM");
		return;
	}
	
	
	/**
	 * Rebuilds the nested JSON that FeedItem reads from flat push extras, and turns that item back
	 * into a broadcast intent.
	 */
	private static class ConstructedFeedItem extends FeedItem
	{		
		public static ConstructedFeedItem fromBundle(Bundle data) throws JSONException
		{
			JSONObject obj = new JSONObject();
			
			// kind is copied, when is parsed as a long, and message and keys containing ":" are
			// skipped. Those keys are side fields read through key + ":name" or ":phonehash". For
			// example, actor="u:42" with actor:name="Ann" becomes actor: {profile: {id: "42",
			// name: "Ann"}}. Values without a known prefix stay plain strings.
			for(String key: data.keySet())
			{
				String value = data.getString(key);
				if(key.equals("kind"))
				{
					obj.put("kind", value);
					continue;
				}
				else if(key.equals("when"))
				{
					obj.put("when", Long.parseLong(value));
					continue;
				}
				else if(key.equals("message") || key.contains(":"))
					continue;
				
				if(value.startsWith("u:"))
				{
					String name = data.getString(key + ":name");
					String phonehash = data.getString(key + ":phonehash");
					JSONObject profile = new JSONObject();
					profile.put("id", value.substring(2));
					if(null != name)
						profile.put("name", name);
					if(null != phonehash)
						profile.put("phonehash", phonehash);
					obj.put(key, new JSONObject().put("profile", profile));
				}
				else if(value.startsWith("g:"))
				{
					String name = data.getString(key + ":name");
					JSONObject group = new JSONObject();
					
					group.put("id", value.substring(2));
					if(null != name)
						group.put("name", name);
					obj.put(key, new JSONObject().put("group", group));
				}
				else if(value.startsWith("p:"))
				{
					JSONObject photo = new JSONObject();
					photo.put("id", value.substring(2));
					obj.put(key, new JSONObject().put("photo", photo));
				}
				else if(value.startsWith("c:"))
				{
					JSONObject comment = new JSONObject();
					comment.put("id", value.substring(2));
					obj.put(key, new JSONObject().put("comment", comment));
				}
				else
				{
					obj.put(key, value);
				}
			}
			return new ConstructedFeedItem(obj);
		}
		
		protected ConstructedFeedItem(JSONObject object) throws JSONException
		{
			super(object);
		}
		
		/**
		 * Returns a one-user list from the key's profile, or null when the key, its profile, or
		 * the profile's name is missing. The getString calls inside the initializer throw in those
		 * cases.
		 */
		@Override
		protected List<User> getUserList(String key) {
			List<User> users = null;
			try
			{
				final JSONObject profile = data.getJSONObject(key).getJSONObject("profile");
				users = Collections.singletonList(new User() {{
					setId(profile.getString("id"));
					setName(profile.getString("name"));
					setPhoneHash(profile.optString("phonehash", null));
				}});
			}
			catch(JSONException e)
			{
				// Skip
			}
			return users;
		}

		/**
		 * The action carries the kind, so kind and when are skipped in the loop, and when is added
		 * separately as a long. Every other value is a String or a JSONObject built by fromBundle,
		 * so the cast holds.
		 */
		public Intent getIntent()
		{
			Intent feedIntent = new Intent("is.move.ltbl.pipi.feed." + kind);
			feedIntent.putExtra("when", when);
			Iterator<String> it = data.keys();
			while(it.hasNext())
			{
				String key = it.next();
				if(key.equals("kind")) continue;
				if(key.equals("when")) continue;
				
				Object value = data.opt(key);
				if(value instanceof JSONObject)
				{
					JSONObject obj = (JSONObject) value;
					// Objects from fromBundle hold exactly one of these keys; the first one
					// present supplies the id, so actor becomes "42".
					String[] INNERKEYS = new String[] { "profile", "photo", "group", "comment" };
					for(String innerkey: INNERKEYS)
					{
						if(obj.has(innerkey))
						{
							feedIntent.putExtra(key, obj.optJSONObject(innerkey).optString("id"));
							break;
						}
					}
				}
				else
				{
					feedIntent.putExtra(key, (String) value);
				}
			}
			return feedIntent;
		}
	}
}; // GCMIntentService
