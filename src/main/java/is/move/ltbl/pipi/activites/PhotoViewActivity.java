/*
 * Shows one photo's feed of comments, photo replies and other reactions in a chat-style list, and
 * keeps it live through a chat server connection. initList takes gid and pid from the intent URI
 * path, wires the list and keyboard listeners, and loads the existing feed over the REST API.
 * onResume then opens or keeps a ChatClient whose handler turns pushed USERCOMMENT and USERFEED
 * packets into FeedItems. The initial load is added to PhotoFeedAdapter in bulk, while socket
 * items, posted comments, guide messages and returned photo replies go through addFeed. onPause
 * schedules a disconnect 60 seconds later on a single-thread executor, and connectToChatServer
 * cancels that job if it is still queued, so short pauses keep the socket open.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import io.realm.Realm;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.FeedItem;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.models.RoomFootPrint;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.network.ChatClient;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.views.widgets.RoundedCornerImageView;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePackObject;

public class PhotoViewActivity extends BaseActivityWithSidebar {
	String gid;
	String pid;
	PhotoFeedAdapter adapter;
	ListView listView;
	LinearLayout newMessagePane;
	RoundedCornerImageView newMessageImageView;
	TextView newMessageTextView;

	JSONObject myProfile; // cache for the current user's profile
	String groupName; // cache for the current group name
	ChatClient chatClient;
	Photo photo;
	EditText photoCommentText;

	/**
	 * Image sources for reply photos, keyed by reply photo id and filled before a reply item
	 * reaches the adapter, so bindView can look one up for each reply row.
	 */
	HashMap<String, RetryingPhotoAdapter> photoSourceAdapters = new HashMap<String, RetryingPhotoAdapter>();
	/**
	 * Guarded by the activity's monitor so that only one doLoadComments request runs at a time; it
	 * is cleared on each error path and at the end of the UI-thread runnable.
	 */
	boolean loadingComments = false;
	/**
	 * Single-thread scheduler whose only job is the delayed disconnect; connectToChatServer reads
	 * its queue size to tell whether a disconnect is pending.
	 */
	private ScheduledThreadPoolExecutor connectionManageExecutor;
	private ScheduledFuture<?> killJob;
	private static final long KILLING_TIME_SEC = 60;

	private static final int DIALOG_IMAGE_RETRIEVE_FOR_REPLY = 12347;
	static final int REQ_REPLY_SUCCESS = 301;
	Thread chatClientThread;

	public static final int RESULT_PHOTO_REMOVED = 1;

	/**
	 * Maps a non-comment feed kind to the string resource that shortDescription formats with the
	 * joined actor names.
	 */
	private static HashMap<String, Integer> sVerbMapping = new HashMap<String, Integer>();

	static {
		sVerbMapping.put("like", R.string.feedmsgshort_like);
		sVerbMapping.put("unlike", R.string.feedmsgshort_unlike);
		sVerbMapping.put("seen", R.string.feedmsgshort_seen);
		sVerbMapping.put("overlay", R.string.feedmsgshort_overlay);
	}

	protected boolean wasKeyboardActive = false;
	private static final String TAG = "PhotoViewActivity";

	/**
	 * Needs a URI path of exactly three segments, photo, gid and pid, as in photo/<gid>/<pid>; any
	 * other shape shows the bad-access alert and loads nothing.
	 */
	public void initList() {
		final Uri data = getIntent().getData();
		List<String> segments = data.getPathSegments();
		if (segments.size() == 3 && segments.get(0).equals("photo")) {
			gid = segments.get(1);
			pid = segments.get(2);
			Log.i(TAG, "PhotoViewActivity: gid=" + gid + " pid=" + pid + " uid=" + uid);

			// activate listener to pop up soft keyboard
			setResult(RESULT_OK, new Intent().putExtra("pid", pid));
			// Detects the soft keyboard by comparing the root view height with the visible window
			// frame. For example, a 1920 px root with a visible frame from 0 to 1100 gives a
			// difference of 820, which is over 100, so the keyboard counts as shown. Only the
			// hidden-to-shown change scrolls to the newest comment.
			final View activityRootView = findViewById(R.id.photoViewPane);
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					activityRootView.getWindowVisibleDisplayFrame(r);

					int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
					boolean isKeyboardActive = (heightDiff > 100); // show or hide keyboard?
					if (!wasKeyboardActive && isKeyboardActive) {
						scrollComments(true);
					}
					wasKeyboardActive = isKeyboardActive;
				}
			});
			// Any touch on the list while the keyboard is up hides it. Returning false lets the
			// list still scroll and handle clicks.
			listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (wasKeyboardActive) {
						hideSoftKeyboard();
						wasKeyboardActive = false;
					}
					return false;
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True when the last row is on screen; the pane that announces new messages is
					// then hidden, because the user can already see them.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						if (totalItemCount != 0 && newMessagePane.getVisibility() == View.VISIBLE) {
							newMessagePane.setVisibility(View.GONE);
						}
					}
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// do nothing
				}
			});

			// The adapter must be set before loading, because doLoadComments and addFeed both add
			// to it.
			clickButtonWhenSend(photoCommentText, R.id.photoCommentButton);

			adapter = new PhotoFeedAdapter();
			listView.setAdapter(adapter);
			loadImageReactionsAndComments();
		} else {
			alert(R.string.dialog_badaccess, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Shared.trackScreen(app, "PhotoViewActivity");
		setContentView(R.layout.photoview);

		// Created before initList and before onResume, because onPause, connectToChatServer and
		// onDestroy all use this executor.
		connectionManageExecutor = ((ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1));

		initList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setHomeAsUp();
		getSupportMenuInflater().inflate(R.menu.menu_photo_view, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, RoomsActivity.class);
			// CLEAR_TOP with SINGLE_TOP goes back to an existing RoomsActivity instance instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.action_goto_info:
			startActivity(getNextIntent("roomies/" + gid + "?from=photolist"));
			// falls through to the default handling
		default:
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onBackPressed() {
		// Back also returns to the rooms list with the same flags as the home button, then super
		// finishes this activity.
		Intent intent = new Intent(this, RoomsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();

		connectToChatServer();

		// The via property is notification, with the push type nested under via_detail, when the
		// intent came from a push. Otherwise it is the from query parameter of the intent URI. A
		// JSONException is rethrown unchecked.
		try {
			/* track visit_photo_detail event */
			JSONObject props = new JSONObject();
			if (getIntent().getBooleanExtra("from_push", false)) {
				JSONObject n = new JSONObject();
				n.put("notification_by", getIntent().getStringExtra("notification_type"));
				props.put("via_detail", n);
				props.put("via", "notification");
			} else {
				props.put("via", getIntent().getData().getQueryParameter("from"));
			}
			Shared.getMPMetrics(this).track("visit_photo_detail", props);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Runnable killRunnable = new Runnable() {
			public void run() {
				disconnectChat();
			}
		};

		// The disconnect is delayed by KILLING_TIME_SEC (60 s), so a quick return in onResume can
		// cancel it and reuse the open socket.
		killJob = connectionManageExecutor.schedule(killRunnable, KILLING_TIME_SEC, TimeUnit.SECONDS);
	}

	/**
	 * Called from the executor thread when the delayed job fires, and from onDestroy. It nulls
	 * both fields so that the next connectToChatServer builds a new client and reader thread.
	 */
	protected void disconnectChat() {
		if (chatClient != null) {
			chatClient.shutdown();
			chatClient = null;
		}
		if (chatClientThread != null) {
			chatClientThread.interrupt();
			chatClientThread = null;
		}
	}

	@Override
	public void onDestroy() {
		// Disconnects at once, whether or not a kill job is still pending, and ends the executor's
		// thread once that job has run.
		disconnectChat();
		connectionManageExecutor.shutdown();
		super.onDestroy();
	}

	protected void connectToChatServer() {
		// this method is re-entrant

		if (myProfile == null || groupName == null) {
			try {
				if (myProfile == null) {
					myProfile = app.getCachedProfile();
					if (myProfile == null) {
						myProfile = APIHelper.requestGet("/u/me", token).getJSONObject("profile");
						app.setCachedProfile(myProfile);
					}
				}
				if (groupName == null) {
					groupName = app.getCachedGroupName(gid);
					if (groupName == null) {
						JSONObject group = APIHelper.requestGet("/g/" + gid, token).getJSONObject("group");
						groupName = group.getString("name");
						app.setCachedGroupName(gid, groupName);
					}
				}
			} catch (APIException e) {
				handleAPIException(e, true);
				return;
			} catch (JSONException e) {
				handleJSONException(e, true);
				return;
			}
		}
		// Prefers the app cache at run time, because getSocket refreshes the cached group name on
		// each connect.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String name = app.getCachedGroupName(gid);
				if (name == null) {
					name = groupName;
				} else {
					name = app.getCachedGroupName(gid);
				}
				setTitle(name);
			}
		});

		// A queued job means onPause scheduled a disconnect that has not run yet, so the client is
		// still alive. Cancelling it and returning keeps the existing connection without creating
		// a second one.
		if (connectionManageExecutor.getQueue().size() != 0) {
			// when system waits automatic disconnection, just non-schedule
			killJob.cancel(true);
			return;
		}

		if (chatClient == null) {
			// Any old reader thread is interrupted before a new client and thread replace it.
			if (chatClientThread != null) {
				chatClientThread.interrupt();
			}
			// The profile is serialized once here and sent as JSON text in every SUBSCRIBE packet.
			final String profile = myProfile.toString();
			ChatClient.Handler handler = new ChatClient.Handler() {
				// reconnecting turns true after the first connect, so later onConnect calls only
				// log a reconnect. subscribed records the first OK. room holds the value that the
				// last getSocket call read.
				private boolean reconnecting = false;
				private boolean subscribed = false;
				private String room = null;

				@Override
				public Socket getSocket() throws IOException {
					// this is called as a backend Thread (not a UI Thread)
					String host;
					int port;
					try {
						// Each connect fetches the group with chat=1 to get the chat host, port
						// and room, refreshes the cached group name and stores last_activity_at as
						// the room footprint. A JSON error is turned into an IOException.
						JSONObject group = APIHelper.requestGet("/g/" + gid,
								new String[] { "chat", "1" }, token).getJSONObject(
								"group");
						app.setCachedGroupName(gid, group.getString("name"));
						JSONObject chat = group.getJSONObject("chatting");
						long lastActivityAt = group.getLong("last_activity_at");
						updateRoomFootPrint(lastActivityAt);
						host = chat.getString("host");
						port = chat.getInt("port");
						room = chat.getString("room");
					} catch (APIException e) {
						throw e;
					} catch (JSONException e) {
						throw new IOException("invalid JSON");
					}
					Log.d(TAG, "connecting to " + host + ":" + port);
					return new Socket(host, port);
				}
				@Override
				public void onConnect(ChatClient client) throws IOException {
					// sendSubscribe
					if (reconnecting) {
						Log.d(TAG, "ChatClient reconnected");
					} else {
						reconnecting = true;
					}
					// Sent on every connect and reconnect, so the subscription is restored after a
					// dropped connection.
					client.sendPacket(ChatClient.SUBSCRIBE, new Object[] {  room, token, profile });
				}
				@Override
				public void onShutdown(ChatClient client, boolean requested) {
					// report unexpected failure
					if (!requested) {
						Log.d(TAG, "ChatClient unexpected shutdown");
					}
				}
				@Override
				public void onMessage(ChatClient client, int actualType, MessagePackObject[] values) {
					Log.v(TAG, "received message type " + actualType);
					// ERROR carries an alert text in values[1]. The first OK marks the subscription.
					if (actualType == ChatClient.ERROR) {
						alert(values[1].asString());
					} else if (!subscribed && actualType == ChatClient.OK) {
						subscribed = true;
					} else if (actualType == ChatClient.USERCOMMENT) {
						try {
							// [photoId, whoJson, when, comment]
							long lastActivityAt = values[2].asLong();
							updateRoomFootPrint(lastActivityAt);

							String photoId = values[0].asString();
							// Only comments on this photo from other users are added. The current
							// user's comments are already added locally by postComment.
							if (photoId != null && photoId.equals(pid)) {
								JSONObject jsonProfile = new JSONObject(values[1].asString());
								if (!jsonProfile.getString("id").equals(uid)) {
									String comment = values[3].asString();
									// Builds the same nested shape as the server feed, so
									// shortDescription finds the text at comment.comment.comment.
									JSONObject commentobj = new JSONObject();
									commentobj.put("kind", "comment");
									commentobj.put("when", lastActivityAt);
									commentobj.put("who", new JSONObject().put("profile", jsonProfile));
									commentobj.put("comment", new JSONObject().put("comment",
											new JSONObject().put("comment", comment)));

									addFeed(commentobj);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					} else if (actualType == ChatClient.USERFEED) {
						try {
							// [kind, when, feedObject]
							JSONObject obj = new JSONObject(values[2].asString());
							obj.put("kind", values[0].asString());

							long lastActivityAt = values[1].asLong();
							obj.put("when", lastActivityAt);
							updateRoomFootPrint(lastActivityAt);

							FeedItem item = FeedItem.fromJSON(obj);
							// Only items about this photo that are not by the current user are
							// added. get(0) relies on a non-empty who list.
							if (pid.equals(item.getPhotoTarget()) && !uid.equals(item.getWhoList().get(0).getId())) {
								addFeed(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			// processIncomingPackets runs on its own thread named chatClient, so the handler
			// callbacks above run on that thread.
			final ChatClient client = new ChatClient(handler);
			chatClient = client;
			chatClientThread = new Thread(new Runnable() {
				@Override
				public void run() {
					client.processIncomingPackets();
				}
			}, "chatClient");
			chatClientThread.start();
		}
	}

	/**
	 * Both load entry points differ only in the progress message and the since value; a null since
	 * means the whole feed is requested.
	 */
	protected void loadImageReactionsAndComments() {
		startProgress(R.string.dialog_readingphoto);
		doLoadComments(null);
	}

	protected void loadComments(String id_since) {
		startProgress(R.string.dialog_readingcomments);
		doLoadComments(id_since);
	}

	protected void doLoadComments(String id_since) {
		// A second call while a load is running only ends its own progress indicator and returns.
		synchronized (this) {
			if (loadingComments) {
				endProgress();
				return;
			}
			loadingComments = true;
		}
		int ncomments;
		JSONArray elements;
		try {
			// Asks for the photo's feed with url=1, merge=3600 and since=id_since, and reads
			// list.elements from the response.
			JSONObject json = APIHelper.requestGet(
					"/p/" + pid + "/feeds",
					new String[] { "url", "1", "merge", "3600", "since", id_since }, token);
			JSONObject list = json.getJSONObject("list");
			elements = list.getJSONArray("elements");
		} catch (JSONException e) {
			handleJSONException(e);
			synchronized (this) {
				loadingComments = false;
			}
			return;
		} catch (APIException e) {
			handleAPIException(e);
			synchronized (this) {
				loadingComments = false;
			}
			return;
		}
		ncomments = elements.length();
		final ArrayList<FeedItem> newfeeds = new ArrayList<FeedItem>();
		Log.d(TAG, "loadComments: ncomments=" + ncomments);
		for (int i = 0; i < ncomments; ++i) {
			try {
				FeedItem item = FeedItem.fromJSON(elements.getJSONObject(i));
				// Each reply registers a RetryingPhotoAdapter for the original-size image URL
				// before the item is listed. An element that fails to parse is reported and
				// skipped, and the rest are kept.
				if ("reply".equals(item.kind)) {
					JSONObject reply = item.getData().getJSONObject("photo");
					Photo replyPhoto = Photo.fromJSON(reply, null);
					photoSourceAdapters
							.put(replyPhoto.getId(), new RetryingPhotoAdapter(replyPhoto.getId(), replyPhoto
									.getImage("original").getString("url")));
				}
				newfeeds.add(item);
			} catch (JSONException e) {
				handleJSONException(e);
			}
		}

		// Messages for first view
		if (ncomments == 0) {
			try {
				ArrayList<User> roomies = APIHelper.getRoomiesInRoom(gid, token);

				if (roomies.size() == 2) {
					for (User roomie : roomies) {
						if (!roomie.getId().equals(uid)) {
							JSONObject commentobj = new JSONObject();
							try {
								commentobj.put("kind", "comment");
								commentobj.put("when", (new Date()).getTime());
								commentobj.put("who", new JSONObject().put("profile", roomie.getData()));
								commentobj.put("in_reply_to",
										new JSONObject().put("photo", new JSONObject().put("id", pid)));
								commentobj.put(
										"comment",
										new JSONObject().put("comment",
												new JSONObject().put("comment", getString(R.string.feedmsgshort_guide))));

								addFeed(commentobj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (APIException e) {
				handleAPIException(e);
			} catch (JSONException e) {
				handleJSONException(e);
			}
		}
		// The adapter update, scroll, progress end and flag reset all run on the UI thread. The
		// flag stays set until this runnable runs, so a new load cannot start before the rows are
		// added.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.addAll(newfeeds);
				scrollComments(true);
				endProgress();
				synchronized (PhotoViewActivity.this) {
					loadingComments = false;
				}
			}
		});
	}

	public void resetCommentText() {
		TextView commentText = (TextView) findViewById(R.id.photoCommentText);
		commentText.setText("");
		scrollComments(true);
	}

	/**
	 * Without force, it scrolls only when the user is already at or next to the bottom, so reading
	 * older items is not interrupted.
	 */
	public void scrollComments(boolean force) {
		if (force || isSeeingLastPosition()) {
			listView.setSelection(listView.getCount() - 1);
		}
	}

	public boolean isSeeingLastPosition() {
		int lastpos = listView.getCount() - 1;
		// Allows one row of slack. With 10 rows, lastpos is 9 and the result is true when row 8 or
		// 9 is the last visible row. An empty list gives false.
		return lastpos >= 0 && listView.getLastVisiblePosition() >= lastpos - 1;
	}

	public void postComment() {
		JSONObject thisComment;
		// Whitespace-only input is ignored after trimming.
		String comment = photoCommentText.getText().toString().trim();
		if (comment.length() == 0) {
			return;
		}
		resetCommentText();
		// Without a live chat client the comment goes through the REST endpoint and the server's
		// comment object is used. Otherwise it is sent as a COMMENT packet and a local object
		// holding the text is built.
		if (chatClient == null) {
			try {
				startProgress(R.string.dialog_postingcomment, false);
				JSONObject json = APIHelper.requestPost("/p/" + pid + "/comment", new String[] {
						"comment", comment }, token);
				endProgress();
				thisComment = json.getJSONObject("comment");
			} catch (JSONException e) {
				handleJSONException(e);
				return;
			} catch (APIException e) {
				handleAPIException(e);
				return;
			} finally {
				endProgress();
			}
		} else {
			try {
				chatClient.sendPacket(ChatClient.COMMENT, new Object[] { pid, comment });
				thisComment = new JSONObject()
						.put("comment", comment);
			} catch (IOException e) {
				Log.w(TAG, "sendPacket failed", e);
				handleAPIException(new APIException("connection-failure",
						"Connection failure in the chat server."));
				return;
			} catch (JSONException e) {
				handleJSONException(e);
				return;
			}
		}
		// Wraps thisComment so that comment.comment.comment reads its own comment field on both
		// paths. The item is attributed to the cached profile and timestamped on this device.
		JSONObject commentobj = new JSONObject();
		try {
			commentobj.put("kind", "comment");
			commentobj.put("when", (new Date()).getTime());
			commentobj.put("who", new JSONObject().put("profile", myProfile));
			commentobj.put("in_reply_to", new JSONObject().put("photo", new JSONObject().put("id", pid)));
			commentobj.put("comment", new JSONObject().put("comment", thisComment));
			addFeed(commentobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		resetCommentText();
	}

	protected void addFeed(JSONObject obj) {
		try {
			FeedItem item = FeedItem.fromJSON(obj);
			addFeed(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A zero timestamp is ignored. Otherwise it updates the room's RoomFootPrint or creates one,
	 * inside one Realm transaction, and closes the Realm instance in every case.
	 */
	protected void updateRoomFootPrint(long footPrintAt) {
		if (footPrintAt != 0) { // Eliminate nonsense updater
			Realm realm = Realm.getInstance(this);
			try {
				realm.beginTransaction();
				RoomFootPrint footPrint = realm.where(RoomFootPrint.class)
						.equalTo("roomId", gid)
						.findFirst();
				if (footPrint != null) {
					footPrint.setTimestamp(footPrintAt);
				} else {
					RoomFootPrint newFootPrint = realm.createObject(RoomFootPrint.class);
					newFootPrint.setRoomId(gid);
					newFootPrint.setTimestamp(footPrintAt);
				}
				realm.commitTransaction();
			} finally {
				realm.close();
			}
		}
	}

	protected void newMessagePaneClicked() {
		newMessagePane.setVisibility(View.GONE);
		scrollComments(true);
	}

	protected void addFeed(final FeedItem item) {
		// A reply's image source is registered before the item is added, because bindView looks it
		// up by photo id.
		if ("reply".equals(item.kind)) {
			try {
				Photo replyPhoto = Photo.fromJSON(item.getData().getJSONObject("photo"), null);
				photoSourceAdapters.put(replyPhoto.getId(), new RetryingPhotoAdapter(replyPhoto.getId(), replyPhoto
						.getImage("original").getString("url")));
			} catch (JSONException e) {
				handleJSONException(e);
			}
		}
		// The decision uses the scroll position before the item is added. At the bottom it scrolls
		// to follow the new item. Away from the bottom, the new-message pane appears for items
		// from other users, and the own user's items are added silently.
		boolean goingToScroll = false;
		if (!isSeeingLastPosition()) {
			if (!uid.equals(item.getWhoList().get(0).getId())) {
				riseNewMessagePane(item);
			}
		} else {
			goingToScroll = true;
		}
		// Adapter changes are posted to the UI thread, because addFeed is also called from the
		// chatClient thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.add(item);
			}
		});
		if (goingToScroll) {
			scrollComments(true);
		}
	}

	/**
	 * Shows the first actor's avatar, or the default one when the avatar is missing, and a
	 * one-line summary. Photo replies use a fixed string, since they have no text.
	 */
	protected void riseNewMessagePane(FeedItem item) {
		newMessagePane.setVisibility(View.VISIBLE);
		try {
			if (item.getWhoList().get(0).getImage() == null) {
				newMessageImageView.setImageResource(R.drawable.default_profile);
			} else {
				fetchImageToImageView(item.getWhoList().get(0).getImage(), newMessageImageView);
			}
		} catch (JSONException e) {
			handleJSONException(e);
		}
		if (isPhotoFeed(item)) {
			newMessageTextView.setText(getString(R.string.feedmsg_photo_image));
		} else {
			newMessageTextView.setText(shortDescription(item));
		}
	}

	private boolean isPhotoFeed(FeedItem item) {
		return "reply".equals(item.kind);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reply activity returns the new photo's id and its JSON under data, and these become
		// a local reply item.
		if (requestCode == REQ_REPLY_SUCCESS && resultCode == RESULT_OK) {
			try {
				String pid = data.getStringExtra("pid");
				JSONObject photo = new JSONObject(data.getStringExtra("data"));
				addReply(pid, photo);
			} catch (JSONException e) {
				handleJSONException(e);
			}
		}
	}

	/**
	 * in_reply_to uses this activity's pid, so the new reply is shown under the current photo. The
	 * item is attributed to the cached profile and timestamped now.
	 */
	protected void addReply(String newpid, JSONObject photo) {
		long now = (new Date()).getTime();
		try {
			JSONObject feedobj = new JSONObject();
			feedobj.put("kind", "reply");
			feedobj.put("when", now);
			feedobj.put("who", new JSONObject().put("profile", myProfile));
			feedobj.put("in_reply_to", new JSONObject().put("photo", new JSONObject().put("id", pid)));
			feedobj.put("photo", photo);
			addFeed(feedobj);
			scrollComments(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void photoReplyButtonClicked() {
		showDialog(DIALOG_IMAGE_RETRIEVE_FOR_REPLY);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_IMAGE_RETRIEVE_FOR_REPLY) {
			// Create our AlertDialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.imageretrievemenu);
			// The index of the chosen menu entry is passed as image-source to the reply screen,
			// which returns REQ_REPLY_SUCCESS to onActivityResult.
			builder.setItems(R.array.imageretrievemenu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = getNextIntent("reply/" + gid + "/" + pid);
					intent.putExtra("image-source", which);
					startActivityForResult(intent, REQ_REPLY_SUCCESS);
				}
			});
			hideSoftKeyboard();
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	/*
	 * Adapter for the listview in the photo view
	 */
	class PhotoFeedAdapter extends BaseAdapter {
		/**
		 * The six types combine the kind (reply, comment or any other kind shown as a tag) with
		 * the side: the current user's items use the right layouts and other users' items use the
		 * left ones.
		 */
		public static final int VIEW_TYPE_REPLY_RIGHT = 0;
		public static final int VIEW_TYPE_REPLY_LEFT = 1;
		public static final int VIEW_TYPE_COMMENT_RIGHT = 2;
		public static final int VIEW_TYPE_COMMENT_LEFT = 3;
		public static final int VIEW_TYPE_TAG_RIGHT = 4;
		public static final int VIEW_TYPE_TAG_LEFT = 5;
		/**
		 * Must equal the number of type constants, because getViewTypeCount reports it to the
		 * ListView.
		 */
		public static final int COUNT_VIEW_TYPE = 6;

		private final ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();

		// Constructors
		public PhotoFeedAdapter() {
		}

		// Basic implements
		public int getCount() {
			return feedItems.size();
		}

		public boolean isEmpty() {
			return (feedItems.size() == 0);
		}

		public Object getItem(int position) {
			return isEmpty() ? null : feedItems.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The side is chosen by comparing the first actor's id with uid. For example, a like by
		 * another user gives VIEW_TYPE_TAG_LEFT.
		 */
		public int getItemViewType(int position) {
			int type = VIEW_TYPE_REPLY_RIGHT;
			FeedItem item = (FeedItem) getItem(position);
			if (item.kind.equals("reply")) {
				if (uid.equals(item.getWhoList().get(0).getId())) {
					type = VIEW_TYPE_REPLY_RIGHT;
				} else {
					type = VIEW_TYPE_REPLY_LEFT;
				}
			} else if (item.kind.equals("comment")) {
				if (uid.equals(item.getWhoList().get(0).getId())) {
					type = VIEW_TYPE_COMMENT_RIGHT;
				} else {
					type = VIEW_TYPE_COMMENT_LEFT;
				}
			} else {
				if (uid.equals(item.getWhoList().get(0).getId())) {
					type = VIEW_TYPE_TAG_RIGHT;
				} else {
					type = VIEW_TYPE_TAG_LEFT;
				}
			}
			return type;
		}

		public int getViewTypeCount() {
			return COUNT_VIEW_TYPE;
		}

		/**
		 * A recycled view is reused as it is. This works because ListView only passes back views
		 * of the same type from getItemViewType, so the layout always matches.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			// if we weren't given a view, inflate one
			if (v == null) {
				v = createView(position);
			}
			bindView(position, v);
			return v;
		}

		public void addAll(ArrayList<FeedItem> newFeeds) {
			feedItems.addAll(newFeeds);
			notifyDataSetChanged();
		}

		public void add(FeedItem item) {
			feedItems.add(item);
			notifyDataSetChanged();
		}

		// on-the-side implements
		protected View createView(int position) {
			View v = null;
			switch (getItemViewType(position)) {
			case VIEW_TYPE_REPLY_RIGHT:
				v = PhotoViewActivity.this.getLayout(R.layout.photoviewreplyitemright);
				break;
			case VIEW_TYPE_REPLY_LEFT:
				v = PhotoViewActivity.this.getLayout(R.layout.photoviewreplyitemleft);
				break;
			case VIEW_TYPE_TAG_RIGHT:
				v = PhotoViewActivity.this.getLayout(R.layout.photoviewfeeditemright);
				break;
			case VIEW_TYPE_TAG_LEFT:
				v = PhotoViewActivity.this.getLayout(R.layout.photoviewfeeditemleft);
				break;
			case VIEW_TYPE_COMMENT_RIGHT:
				v = PhotoViewActivity.this.getLayout(R.layout.photoviewcommentitemright);
				break;
			case VIEW_TYPE_COMMENT_LEFT:
				v = PhotoViewActivity.this.getLayout(R.layout.photoviewcommentitemleft);
				break;
			}
			return v;
		}

		/**
		 * Every row gets the first actor's name with a relative time and an avatar that opens that
		 * actor's profile. Reply rows load their photo through the registered image source, and
		 * other rows show shortDescription's text.
		 */
		protected void bindView(int position, View v) {
			final FeedItem item = (FeedItem) getItem(position);

			TextView photoFeedMetaLabel = (TextView) v.findViewById(R.id.photoFeedMetaLabel);
			ImageView photoFeedUserIconImage = (ImageView) v.findViewById(R.id.photoFeedUserIconImage);
			photoFeedMetaLabel.setText(item.getWhoList().get(0).getName() + " - " + timeSince(item.when));
			try {
				if (item.getWhoList().get(0).getImage() == null) {
					photoFeedUserIconImage.setImageResource(R.drawable.default_profile);
				} else {
					PhotoViewActivity.this.fetchImageToImageView(item.getWhoList().get(0).getImage(),
							photoFeedUserIconImage);
				}
			} catch (JSONException e) {
				handleJSONException(e);
			}
			if (item.kind.equals("reply")) {
				ImageView photoReplyImage = (ImageView) v.findViewById(R.id.photoReplyImage);
				try {
					Photo photo = Photo.fromJSON(item.getData().getJSONObject("photo"), null);
					// The source comes from photoSourceAdapters, which doLoadComments or addFeed
					// filled for this photo id.
					ImageSourceAdapter imageSource = photoSourceAdapters.get(photo.getId());
					fetchImageToImageView(imageSource, photoReplyImage, null);
				} catch (JSONException e) {
					handleJSONException(e);
				}
			} else {
				TextView photoCommentLabel = (TextView) v.findViewById(R.id.photoCommentLabel);
				photoCommentLabel.setText(PhotoViewActivity.this.shortDescription(item));
			}
			photoFeedUserIconImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhotoViewActivity.this.startActivity(PhotoViewActivity.this.getNextIntent("profile/"
							+ item.getWhoList().get(0).getId()));
				}
			});
		}
	}

	/**
	 * Comments return their text from comment.comment.comment. Other kinds join all actor display
	 * names with ", " and format the verb string. For example, a like by two users gives
	 * feedmsgshort_like filled with both names, as in X, Y. A JSON error is reported and gives an
	 * empty string.
	 */
	private String shortDescription(FeedItem item) {
		String result;
		try {
			if (item.kind.equals("comment")) {
				result = item.findKeyPath("comment.comment.comment", null);
			} else {
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (User who : item.getWhoList()) {
					if (first) {
						first = false;
					} else {
						sb.append(", ");
					}
					sb.append(getDisplayName(who));
				}
				result = getString(sVerbMapping.get(item.kind), sb.toString());
			}
			return result;
		} catch (JSONException e) {
			handleJSONException(e);
			return "";
		}
	}
}
