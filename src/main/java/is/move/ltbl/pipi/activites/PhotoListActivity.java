/*
 * Shows one album's photos as a scrolling list under a cover header. Older photos are paged in
 * from the server as the user nears the end, and newer ones are put at the top on resume or when a
 * feed event for this album arrives. Photos live in the photos list, newest first, which
 * PhotoListAdapter renders; photoSourceAdapters maps each loaded photo id to its image source and
 * also decides which feed events are acted on. A floating meta layer mirrors the creator, date and
 * like button of the topmost visible photo and is repositioned on every scroll and data change.
 * Paging flags are guarded by the activity's monitor so only one page load runs at a time, and
 * refreshes wait until the first page has arrived.
 */
package is.move.ltbl.pipi.activites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.models.Room;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoListActivity extends BaseActivityWithCamera {
    private static final String TAG = "PhotoListActivity";

    /**
     * Kept as a String because it goes straight into the query parameter array of each photos
     * request.
     */
    private static final String NPHOTOS_PER_PAGE = "10";

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog to build the upload source
     * menu.
     */
    private static final int DIALOG_IMAGE_RETRIEVE_FOR_UPLOAD = 12346;

    /**
     * Album id taken from the intent URI in initList; every request path and every feed filter in
     * this class uses it.
     */
    String gid;
    ImageView albumCoverImage;
    TextView albumCoverMetaText;

    View photoGuideImage;
    ListView photoViewList;
    View photoAddButton;
    View photoMetaLayer;

    final int REQ_UPLOAD_SUCCESS = 301;
    final int REQ_RETURN_FROM_VIEW = 302;

    /**
     * Adapter position of the photo whose details the floating meta layer shows, or -1 while it is
     * hidden; lets scrollPhotoMetaView skip rebinding while the same photo stays on top.
     */
    int metaViewPos = -1;

    /**
     * Width used for image fetches, read once from the first laid-out row image; 0 means not yet
     * known.
     */
    private int targetWidth;
    /**
     * Paging cursor from the last page's next field, sent as upto to get the following page; null
     * asks for the first page.
     */
    String nextPhoto = null;
    /**
     * Set once a page arrives without a next field; loadMoreImages then stops requesting pages.
     */
    boolean endOfPhotos = false;
    boolean loadingInProgress = false;
    /**
     * Set after the first page has loaded; refreshImages does nothing until then, so its since
     * value comes from real data.
     */
    boolean initialPhotosAvailable = false;
    /**
     * Newest first: pages append older photos at the end and refreshes insert newer ones at index
     * 0.
     */
    ArrayList<Photo> photos = new ArrayList<Photo>();
    BaseAdapter photoListAdapter = new PhotoListAdapter();
    /**
     * Photo id to image source; its keys are also the set of photos on screen, which the feed
     * receivers check before fetching anything.
     */
    HashMap<String, BaseActivity.RetryingPhotoAdapter> photoSourceAdapters = new HashMap<String, BaseActivity.RetryingPhotoAdapter>();

    /**
     * False makes the next onResume refresh show progress; onResume sets it true after each
     * refresh so later returns refresh quietly.
     */
    private boolean nextRefreshIsSilent = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // New posts or replies in this album trigger a fetch of photos newer than the newest one
        // shown.
        BaseActivity.FeedReceiver postReceiver = new BaseActivity.FeedReceiver() {
            @Override
            public void onReceive(String kind, Bundle kindArgs) {
                String groupId = kindArgs.getString("group");
                if (groupId != null && groupId.equals(gid)) {
                    refreshImages();
                }
            }
        };
        setFeedReceiver("post", postReceiver);
        setFeedReceiver("reply", postReceiver);

        // Seen and like events carry the photo id under photo; refreshReaction re-reads that
        // photo's counts.
        BaseActivity.FeedReceiver reactionReceiver = new BaseActivity.FeedReceiver() {
            @Override
            public void onReceive(String kind, Bundle kindArgs) {
                String groupId = kindArgs.getString("group");
                String pid = kindArgs.getString("photo");
                if (groupId != null && groupId.equals(gid)) {
                    refreshReaction(pid);
                }
            }
        };
        setFeedReceiver("seen", reactionReceiver);
        setFeedReceiver("like", reactionReceiver);
        setFeedReceiver("unlike", reactionReceiver);

        // Comment events name their photo under in_reply_to rather than photo, hence a separate
        // receiver.
        BaseActivity.FeedReceiver commentReceiver = new BaseActivity.FeedReceiver() {
            @Override
            public void onReceive(String kind, Bundle kindArgs) {
                String groupId = kindArgs.getString("group");
                String pid = kindArgs.getString("in_reply_to");
                if (groupId != null && groupId.equals(gid)) {
                    refreshReaction(pid);
                }
            }
        };
        setFeedReceiver("comment", commentReceiver);

        // An overlay event changes the photo's image, so refreshImage rebuilds its image source as
        // well as the list entry.
        BaseActivity.FeedReceiver overlayReceiver = new BaseActivity.FeedReceiver() {
            @Override
            public void onReceive(String kind, Bundle kindArgs) {
                String groupId = kindArgs.getString("group");
                String pid = kindArgs.getString("in_reply_to");
                if (groupId != null && groupId.equals(gid)) {
                    refreshImage(pid);
                }
            }
        };
        setFeedReceiver("overlay", overlayReceiver);

        setScreenView(R.layout.photolist);
    }

    /**
     * Expects the intent URI path album/<gid>; any other shape shows the bad-access alert and
     * returns before the list is set up. Otherwise builds the cover header, wires the buttons, the
     * adapter and scroll paging, then starts the first page load.
     */
    public void initList() {
        Uri uri = getIntent().getData();
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() != 2 || !pathSegments.get(0).equals("album")) {
            alert(R.string.dialog_badaccess, true);
            return;
        }

        this.gid = pathSegments.get(1);
        Log.i(TAG, "PhotoListActivity: gid=" + this.gid + " uid=" + this.uid);
        View view = getLayout(R.layout.photolistcover);

        this.albumCoverImage = (ImageView) view.findViewById(R.id.roomCoverImage);
        this.albumCoverMetaText = (TextView) view.findViewById(R.id.albumCoverMetaText);
        View metaLayer = view.findViewById(R.id.albumCoverMeta);
        metaLayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(getNextIntent("roomies/" + gid + "?from=photolist"));
            }
        });

        // The header sits at list position 0, so list positions are adapter positions plus one;
        // the scroll code subtracts 1 for this.
        this.photoViewList.addHeaderView(view);

        setScreenTitle("");
        initScreenTitleAndCover();
        setBackButton();

        setRightButton(R.string.switchtogrid, R.drawable.view_grid).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(getNextIntent("albumgrid/" + PhotoListActivity.this.gid));
            }
        });
        setLeftButton(R.string.refresh, R.drawable.av_replay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refreshImages();
            }
        });

        this.photoViewList.setAdapter(this.photoListAdapter);
        // Any data change may alter the photo under the floating meta layer, so it is rebound or
        // repositioned.
        photoListAdapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                refreshPhotoMetaView();
            }
        });

        this.photoViewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // re-run the scroll handling with the current visible range
                this.onScroll(view, view.getFirstVisiblePosition(), view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1, view.getCount());
            }

            // A page is requested whenever the last visible row is the last row; loadMoreImages
            // drops the call if a load is running or no pages remain. Example: header plus 10
            // photos gives totalItems 11, so firstPos 8 with 3 visible reaches 11 and asks for
            // more.
            public void onScroll(AbsListView view, int firstPos, int visibleItems, int totalItems) {
                if (firstPos + visibleItems >= totalItems) {
                    loadMoreImages();
                }
                // firstPos - 1 converts to an adapter position; when the header is first this
                // gives -1 and the overlay is hidden.
                scrollPhotoMetaView(visibleItems > 0 ? firstPos - 1 : -1, photoMetaLayer);
            }
        });

        loadMoreImages();
    }

    /**
     * Binds creator name, age, optional location, avatar and like state of photos[pos] into view.
     * Used both for list rows and for the floating overlay, which share these child ids.
     */
    protected void updatePhotoMetaView(int pos, View view) {
        final Photo p = photos.get(pos);
        final User u = p.getCreatedBy();


        ImageView photoUserIconImage = (ImageView) view.findViewById(R.id.photoUserIconImage);
        TextView photoUserNameLabel = (TextView) view.findViewById(R.id.photoUserNameLabel);
        TextView photoDateLabel = (TextView) view.findViewById(R.id.photoDateLabel);
        ImageView photoLikeButton = (ImageView) view.findViewById(R.id.photoLikeButton);

        photoUserNameLabel.setText(getDisplayName(u));
        String meta = timeSince(p.getCreatedAt());
        String location = p.getLocationText();
        if (location != null) {
            meta = getString(R.string.fromlocation, meta, location);
        }
        photoDateLabel.setText(meta);

        try {
            fetchImageToImageView(u.getImage(), photoUserIconImage);
        } catch (JSONException e) {
            handleJSONException(e);
        }

        // getLikedAt() of -1 means the user has not liked the photo.
        photoLikeButton.setImageResource(p.getLikedAt() == -1 ? R.drawable.like_basic : R.drawable.like_activated);
        photoLikeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                likeOrUnlikePhoto(p);
            }
        });

        view.setVisibility(View.VISIBLE);
        view.invalidate();
    }

    /**
     * Pins the overlay to the top for the topmost photo; positions outside the photos list are
     * treated as -1, meaning hidden.
     */
    protected void scrollPhotoMetaView(int pos, View view) {
        if (pos < 0 || pos >= photos.size()) {
            pos = -1;
        }

        // With no photo on top the overlay is hidden and every row's own meta is shown again.
        if (pos < 0) {
            if (pos != metaViewPos) {
                view.setVisibility(View.GONE);
            }

            for (int i = 0; i < this.photoViewList.getChildCount(); i++) {
                View itemView = this.photoViewList.getChildAt(i).findViewById(R.id.photoMeta);
                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (pos != metaViewPos) {
                updatePhotoMetaView(pos, view);
            }

            View firstChild = this.photoViewList.getChildAt(0);
            if (firstChild != null) {
                // The overlay's bottom follows the first row's bottom once that rises above the
                // overlay height, so the next photo pushes it up. Example: height 60 with row
                // bottom 400 gives 60 (pinned); row bottom 40 gives 40, shifting the overlay up by
                // 20.
                int targetBottom = Math.min(firstChild.getBottom(), view.getHeight());
                if (view.getBottom() != targetBottom) {
                    Log.v(TAG, "updatePhotoMetaView: " + metaViewPos + "->" + pos + " / firstChild top " + firstChild.getTop() + " / view bottom " + view.getBottom() + "->" + targetBottom + " height " + view.getHeight());
                    view.offsetTopAndBottom(targetBottom - view.getBottom());
                }

                // INVISIBLE hides the duplicate under the overlay while keeping the row's layout;
                // the other rows are reset because one that was on top earlier may still carry
                // INVISIBLE.
                firstChild.findViewById(R.id.photoMeta).setVisibility(View.INVISIBLE);
                for (int i = 1; i < this.photoViewList.getChildCount(); i++) {
                    View itemView = this.photoViewList.getChildAt(i).findViewById(R.id.photoMeta);
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // No rows are laid out yet, so the overlay snaps back to the top.
                view.offsetTopAndBottom(0 - view.getTop());
            }
        }
        metaViewPos = pos;
    }

    /**
     * Recomputes the top photo from the visible range. If the overlay already shows it, only its
     * contents are rebound, since counts or like state may have changed.
     */
    protected void refreshPhotoMetaView() {
        int nvis = this.photoViewList.getLastVisiblePosition() - this.photoViewList.getFirstVisiblePosition() + 1;
        int newPos = nvis > 0 ? this.photoViewList.getFirstVisiblePosition() - 1 : -1;
        if (newPos >= 0 && newPos == metaViewPos) {
            updatePhotoMetaView(newPos, photoMetaLayer);
        } else {
            scrollPhotoMetaView(newPos, photoMetaLayer);
        }
    }

    /**
     * Fetches the album with chat and a member limit of 2, caches its name in app, then on the UI
     * thread sets the cover image, member summary and title.
     */
    protected void initScreenTitleAndCover() {
        try {
            final JSONObject json = APIHelper.requestGet("/g/" + gid,
                    new String[]{"chat", "1", "members", "1", "memberslimit", "2"}, token);
            final Room room = Room.fromJSON(json, json);
            app.setCachedGroupName(gid, room.getName());
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        fetchImageToImageView(room.getCoverImage(), albumCoverImage);
                    } catch (JSONException e) {
                        handleJSONException(e);
                    }
                    TextView metaText = albumCoverMetaText;
                    int nmembers = room.getNmembers();
                    // Only other members are collected, so the names shown never include the
                    // current user.
                    ArrayList<User> members = new ArrayList<User>();
                    for (User u : room.getMembers()) {
                        if (!u.getId().equals(uid)) {
                            members.add(u);
                        }
                    }
                    // nmembers counts the whole album. Example with 5: two shuffled other members
                    // are named and 5 - 3 = 2 more are counted.
                    if (nmembers == 1) {
                        metaText.setText(R.string.albummeta1p);
                    } else if (nmembers == 2) {
                        User u = members.get(0);
                        metaText.setText(getString(R.string.albummeta2p, getDisplayName(u)));
                    } else if (nmembers == 3) {
                        User u0 = members.get(0), u1 = members.get(1);
                        metaText.setText(getString(R.string.albummeta3p, getDisplayName(u0), getDisplayName(u1)));
                    } else {
                        Collections.shuffle(members);
                        User u0 = members.get(0), u1 = members.get(1);
                        metaText.setText(getString(R.string.albummeta4pormore, getDisplayName(u0), getDisplayName(u1), nmembers - 3));
                    }
                    setScreenTitle(room.getName());
                }
            });
        } catch (APIException e) {
            handleAPIException(e);
        } catch (JSONException e) {
            handleJSONException(e);
        }
    }

    /**
     * The flags are checked and set under the lock, while the request runs outside it so the
     * monitor is not held during network I/O.
     */
    protected void loadMoreImages() {
        synchronized (this) {
            if (endOfPhotos) {
                return;
            }
            if (loadingInProgress) {
                return;
            }
            loadingInProgress = true;
        }
        doLoadMoreImages();
    }

    /**
     * Fetches one page of up to NPHOTOS_PER_PAGE photos after the cursor upto, appends it to the
     * list and advances the cursor.
     */
    protected void doLoadMoreImages() {
        boolean eop = false;
        String upto = nextPhoto;
        Log.d(TAG, "doLoadMoreImages: upto=" + upto);
        try {
            // Cleared before the request, so it only holds a cursor if this response supplies one.
            // A failed request puts the old cursor back, so the next load asks for the same page.
            nextPhoto = null;
            JSONArray elements;
            try {
                startProgress(R.string.dialog_readingphotolist);
                // upto is null on the first load, asking for the first page.
                JSONObject json = APIHelper.requestGet("/g/" + gid + "/photos",
						new String[]{"url", "1", "user", "1", "limit", NPHOTOS_PER_PAGE, "upto", upto}, token);
                endProgress();

                JSONObject list = json.getJSONObject("list");
                elements = list.getJSONArray("elements");
                try {
                    // A missing next field marks the last page; eop is only stored in the finally
                    // block below.
                    nextPhoto = list.getString("next");
                } catch (JSONException e) {
                    nextPhoto = null;
                    eop = true;
                }
            } catch (JSONException e) {
                nextPhoto = upto;
                handleJSONException(e);
                return;
            } catch (APIException e) {
                nextPhoto = upto;
                handleAPIException(e);
                return;
            } finally {
                // Closes the progress dialog on the error returns as well.
                endProgress();
            }
            int nphotos = elements.length();
            ArrayList<Photo> newPhotos = new ArrayList<Photo>();
            Log.d(TAG, "loadImages: nphotos=" + nphotos + " next=" + (nextPhoto == null ? "(null)" : nextPhoto));
            if (nphotos > 0) {
                for (int i = 0; i < nphotos; i++) {
                    // A photo that fails to parse is logged and skipped; the rest of the page is
                    // still shown.
                    try {
                        JSONObject photoJSON = elements.getJSONObject(i);
                        Photo p = Photo.fromJSON(photoJSON, photoJSON);
                        newPhotos.add(p);
                        photoSourceAdapters.put(p.getId(),
                                new BaseActivity.RetryingPhotoAdapter(p.getId(), p.getImage("original").getString("url")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            updatePhotos(newPhotos);
            synchronized (this) {
                initialPhotosAvailable = true;
            }
        } finally {
            synchronized(this) {
                loadingInProgress = false;
                // endOfPhotos is overwritten on every exit, so a failed load leaves it false and
                // later scrolls retry.
                endOfPhotos = eop;
            }
        }
    }

    /**
     * An empty page causes no redraw.
     */
    protected void updatePhotos(List<Photo> newPhotos) {
        if (!newPhotos.isEmpty()) {
            this.photos.addAll(newPhotos);
            notifyPhotos();
        }
    }

    protected void notifyPhotos() {
        this.photoListAdapter.notifyDataSetChanged();
        // The guide image appears only while there are no photos.
        this.photoGuideImage.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces every entry with the same id and reports whether any was found. refreshImage
     * fetches without the user flag, so a missing creator is copied over from the old entry.
     */
    protected boolean replacePhoto(Photo photo) {
        String pid = photo.getId();
        boolean updated = false;
        for (int i = 0; i < this.photos.size(); i++) {
            Photo p = this.photos.get(i);
            if (p.getId().equals(pid)) {
                if (photo.getCreatedBy() == null) {
                    photo.setCreatedBy(p.getCreatedBy());
                }
                this.photos.set(i, photo);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Only photos already loaded are refreshed. The image source is rebuilt from the new original
     * URL before the list entry is replaced on the UI thread.
     */
    protected void refreshImage(String pid) {
        if (photoSourceAdapters.containsKey(pid)) {
            Log.d(TAG, "refreshing image for pid=" + pid);
            try {
                final Photo photo = Photo.fromJSON(
                    APIHelper.requestGet("/p/" + pid, new String[]{"url", "1"}, token), null);
                JSONObject image = photo.getImage("original");
                BaseActivity.RetryingPhotoAdapter photoSourceAdapter = new BaseActivity.RetryingPhotoAdapter(pid, image.getString("url"));
                photoSourceAdapters.put(pid, photoSourceAdapter);
                runOnUiThread(new Runnable() {
                    public void run() {
                        replacePhoto(photo);
                        notifyPhotos();
                    }
                });
            } catch (JSONException e) {
                handleJSONException(e);
            } catch (APIException e) {
                handleAPIException(e);
            }
        }
    }

    /**
     * Builds a filtered copy and swaps the photos reference, notifying the adapter only when the
     * id was present.
     */
    protected void removeImage(String pid) {
        photoSourceAdapters.remove(pid);
        boolean updated = false;
        ArrayList<Photo> remainingPhotos = new ArrayList<Photo>();
        for (int i = 0; i < photos.size(); i++) {
            Photo p = photos.get(i);
            if (p.getId().equals(pid)) {
                updated = true;
            } else {
                remainingPhotos.add(p);
            }
        }
        if (updated) {
            photos = remainingPhotos;
            notifyPhotos();
        }
    }

    /**
     * Re-reads one loaded photo with its creator so likes, seens and comments are current; redraws
     * only if the photo is still in the list.
     */
    protected void refreshReaction(String pid) {
        if (photoSourceAdapters.containsKey(pid)) {
            Log.d(TAG, "refreshing reactions for pid=" + pid);
            try {
                JSONObject json = APIHelper.requestGet("/p/" + pid, new String[]{"url", "1", "user", "1"}, token);
                final Photo photo = Photo.fromJSON(json, json);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (replacePhoto(photo)) {
                            notifyPhotos();
                        }
                    }
                });
            } catch (JSONException e) {
                handleJSONException(e);
            } catch (APIException e) {
                handleAPIException(e);
            }
        }
    }

    /**
     * The first call records the row image width and goes through loadImageDelayed, which calls
     * back here so the fetch is scaled to targetWidth.
     */
    protected void loadImage(BaseActivity.ImageSourceAdapter photoSourceAdapter, ImageView photoImage, int intrinsicWidth, int intrinsicHeight) {
        if (targetWidth == 0) {
            targetWidth = photoImage.getWidth();
            loadImageDelayed(photoSourceAdapter, photoImage, intrinsicWidth, intrinsicHeight);
        } else {
            fetchImageToImageView(photoSourceAdapter, photoImage, intrinsicWidth, intrinsicHeight, targetWidth);
        }
    }

    protected void loadImageDelayed(final BaseActivity.ImageSourceAdapter photoSourceAdapter, final ImageView photoImage, final int intrinsicWidth, final int intrinsicHeight) {
        Log.d(TAG, "delayed load");
        loadImage(photoSourceAdapter, photoImage, intrinsicWidth, intrinsicHeight);
    }

    public void refreshImages() {
        refreshImages(false);
    }

    /**
     * Fetches photos newer than the newest shown and inserts them at the top; silent suppresses
     * the progress dialog. Returns at once until the first page has loaded.
     */
    public void refreshImages(boolean silent) {
        synchronized (this) {
            if (!initialPhotosAvailable) {
                return;
            }
        }
        String since = null;
        // photos[0] is the newest, so its creation time is sent as since; an empty list sends
        // since as null.
        if (!photos.isEmpty()) {
            Photo latest = photos.get(0);
            since = "" + latest.getCreatedAt();
        }
        Log.d(TAG, "refreshImages: since=" + since);
        JSONObject json;
        JSONArray elements;
        try {
            if (!silent) {
                startProgress(R.string.dialog_readingphotolist);
            }
            json = APIHelper.requestGet("/g/" + gid + "/photos",
					new String[]{"url", "1", "user", "1", "limit", NPHOTOS_PER_PAGE, "since", since}, token);
            if (!silent) {
                endProgress();
            }
            JSONObject list = json.getJSONObject("list");
            elements = list.getJSONArray("elements");
        } catch (JSONException e) {
            handleJSONException(e);
            return;
        } catch (APIException e) {
            handleAPIException(e);
            return;
        } finally {
            endProgress();
        }
        int nphotos = elements.length();
        Log.d(TAG, "refreshImages: nphotos=" + nphotos + " next=" + (nextPhoto == null ? "(null)" : nextPhoto));
        if (nphotos > 0) {
            final ArrayList<Photo> newPhotos = new ArrayList<Photo>();
            for (int i = 0; i < nphotos; i++) {
                try {
                    JSONObject photoJSON = elements.getJSONObject(i);
                    Photo p = Photo.fromJSON(photoJSON, photoJSON);
                    newPhotos.add(p);
                    photoSourceAdapters.put(p.getId(),
                            new BaseActivity.RetryingPhotoAdapter(p.getId(), p.getImage("original").getString("url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    // Inserted at index 0 in response order, ahead of every existing photo.
                    photos.addAll(0, newPhotos);
                    notifyPhotos();
                }
            });
        }
    }

    /**
     * Toggles the user's like on the server, then mirrors it locally. Example: a photo not liked
     * with 3 likes posts like, sets likedAt to now and likes to 4. On failure the photo is
     * unchanged and no redraw happens.
     */
    public void likeOrUnlikePhoto(final Photo photo) {
        boolean like = photo.getLikedAt() == -1;
        try {
            int progressMessageId = like ? R.string.dialog_likingphoto : R.string.dialog_unlikingphoto;
            try {
                startProgress(progressMessageId);
                APIHelper.requestPost("/p/" + photo.getId() + "/" + (like ? "like" : "unlike"), token);
                endProgress();
                if (like) {
                    photo.setLikedAt(new Date().getTime());
                    photo.setNlikes(photo.getNlikes() + 1);
                } else {
                    photo.setLikedAt(-1);
                    photo.setNlikes(photo.getNlikes() - 1);
                }
            } catch (APIException e) {
                handleAPIException(e);
                return;
            }
        } finally {
            endProgress();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                notifyPhotos();
            }
        });
    }

    /**
     * Uploads the chosen image as a JPEG multipart field named image to the album, then reloads
     * the cover and title. A null stream does nothing.
     */
    void onImageReceived(Uri uri) {
        final InputStream is = getImageStream(uri);
        if (is != null) {
            try {
                startProgress(R.string.dialog_changingalbumimage);
                APIHelper.requestPostMultipart("/g/" + gid,
                        new String[]{}, new String[]{"image"}, new String[]{"image/jpeg"},
                        new InputStream[]{is}, token);
                endProgress();
            } catch (APIException e) {
                handleAPIException(e);
                return;
            } finally {
                endProgress();
            }
            initScreenTitleAndCover();
        }
    }

    /**
     * A null photo opens the image retrieve menu. Otherwise the photo viewer starts, and its
     * result is handled under REQ_RETURN_FROM_VIEW.
     */
    public void photoViewListItemClicked(Photo p) {
        if (p == null) {
            openImageRetrieveMenu();
        } else {
            startActivityForResult(getNextIntent("photo/" + gid + "/" + p.getId() + "?from=stream"), REQ_RETURN_FROM_VIEW);
        }
    }

    public void photoAddButtonClicked() {
        showDialog(DIALOG_IMAGE_RETRIEVE_FOR_UPLOAD);
    }

    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_IMAGE_RETRIEVE_FOR_UPLOAD) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.imageretrievemenu);
            // The index of the chosen menu item is passed to the upload screen as image-source.
            builder.setItems(R.array.imageretrievemenu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = getNextIntent("upload/" + gid);
                    intent.putExtra("image-source", which);
                    startActivityForResult(intent, REQ_UPLOAD_SUCCESS);
                }
            });
            hideSoftKeyboard();
            return builder.create();
        } else {
            return super.onCreateDialog(id);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_UPLOAD_SUCCESS) {
            if (resultCode == Activity.RESULT_OK) {
                // Selects position 1, the first photo after the header, or 0 when the list is
                // empty. Clearing the flag makes the refresh in the following onResume show
                // progress for the new upload.
                photoViewList.setSelection(this.photoListAdapter.getCount() == 0 ? 0 : 1);
                nextRefreshIsSilent = false;
            }
        } else if (requestCode == REQ_RETURN_FROM_VIEW) {
            // The viewer reports which photo it showed: OK means it may have changed,
            // RESULT_PHOTO_REMOVED means it was deleted.
            String pid = data != null ? data.getStringExtra("pid") : null;
            if (pid != null) {
                if (resultCode == Activity.RESULT_OK) {
                    refreshImage(pid);
                } else if (resultCode == PhotoViewActivity.RESULT_PHOTO_REMOVED) {
                    removeImage(pid);
                }
            }
        }
    }

    public void onResume() {
        super.onResume();
        // The first resume is not silent because the field starts false; the flag is then set so
        // later resumes refresh quietly.
        refreshImages(nextRefreshIsSilent);
        nextRefreshIsSilent = true;
        Shared.getMPMetrics(this).track("visit_album_stream", null);
    }

    /**
     * Renders one row per photo; positions here exclude the header view.
     */
    protected class PhotoListAdapter extends BaseAdapter {
        public View getView(int pos, View view, ViewGroup parentView) {
            Log.v(TAG, "getView called with pos=" + pos + " convertView=" + view);
            final Photo p = photos.get(pos);

            if (view == null) {
                view = getLayout(R.layout.photolistitem);
            }

            ImageView photoImage = (ImageView) view.findViewById(R.id.photoImage);
            TextView photoDescLabel = (TextView) view.findViewById(R.id.photoDescLabel);

            // Row meta uses the same binding as the floating overlay.
            updatePhotoMetaView(pos, view);

            photoDescLabel.setText(p.getDesc());
            // An empty description hides the label entirely instead of leaving a blank line.
            photoDescLabel.setVisibility(p.getDesc().equals("") ? View.GONE : View.VISIBLE);

            TextView likes = (TextView) view.findViewById(R.id.likes);
            likes.setText(getString(R.string.npersons, p.getNlikes()));

            TextView seens = (TextView) view.findViewById(R.id.seens);
            seens.setText(getString(R.string.npersons, p.getNseens()));

            TextView comments = (TextView) view.findViewById(R.id.comments);
            comments.setText(getString(R.string.nitems, p.getNcomments()));

            try {
                JSONObject image = p.getImage("original");
                // Passes the cached image source along with the original image's width and height.
                loadImage(photoSourceAdapters.get(p.getId()),
                        photoImage, image.getInt("width"), image.getInt("height"));
            } catch (JSONException e) {
                handleJSONException(e);
            }

            return view;
        }

        public boolean isEnabled(int pos) {
            return true;
        }

        public long getItemId(int pos) {
            return 0;
        }

        public Object getItem(int pos) {
            return photos.get(pos);
        }

        public int getCount() {
            return photos.size();
        }
    }
}
