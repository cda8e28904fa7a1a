/*
 * Shows a group's photos as a scrolling grid grouped by week, newest first. Older photos are paged
 * in from the group's photos endpoint as the list nears its end, and newer ones are pulled on
 * resume, on refresh or on a matching feed event. Both loaders build a new week map from the
 * current one plus the parsed photos, swap it into the photos field on the UI thread and notify
 * the adapter, which derives every row from that map. The loadingInProgress, endOfPhotos and
 * initialPhotosAvailable flags are read and written under the activity's lock, which keeps the
 * loaders from overlapping and holds refresh back until a first page has arrived. A download mode
 * lets the user check thumbnails and save the original images to files, skipping any whose file
 * already exists.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.views.widgets.CheckedImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its intent data URI path to be albumgrid/<gid>; initList reads that path and starts the
 * first page load.
 */
public class PhotoGridActivity extends BaseActivity {

    private static final String TAG = "PhotoGridActivity";

    ListView photoGridList;
    View photoAddButton;

    /**
     * Group id taken from the intent URI in initList; request paths, intent paths and the
     * feed-event filter are all built from it.
     */
    String gid;

    /**
     * Thumbnails per grid row; it must match the four thumbnail view ids that getView fills.
     */
    static final int NPHOTOS_PER_ROW = 4;

    /**
     * Descending order on week keys, so firstKey() and the first week iterated are the newest.
     */
    final Comparator<Long> KEY_COMPARATOR = Collections.reverseOrder();

    /**
     * Orders photos newest first by creation time, comparing explicitly because a difference of
     * two longs can't be returned as an int. addPhotoToMap relies on each week list staying sorted
     * in this order for its binary search.
     */
    final Comparator<Photo> PHOTO_COMPARATOR =
      new Comparator<Photo>() {
          @Override
          public int compare(Photo lhs, Photo rhs) {
              return (lhs.getCreatedAt() > rhs.getCreatedAt()) ? -1
                  : ((lhs.getCreatedAt() < rhs.getCreatedAt()) ? 1 : 0);
          }
      };

    /**
     * Paging cursor taken from the last page's next field; null before the first page and after
     * the final one.
     */
    String nextPhoto = null;
    /**
     * Set once a page comes back without a next field; loadMoreImages then stops asking.
     */
    boolean endOfPhotos = false;
    /**
     * Shared guard so only one of the two loaders runs a request at a time; set and cleared under
     * the activity's lock.
     */
    boolean loadingInProgress = false;
    /**
     * Becomes true after the first page loads without error; refreshImages does nothing until
     * then.
     */
    boolean initialPhotosAvailable = false;

    /**
     * Photos grouped by week, newest week first.
     * The key in the map is the weekKey() of the photos' creation date.
     */
    TreeMap<Long, List<Photo>> photos = new TreeMap<Long, List<Photo>>(KEY_COMPARATOR);

    BaseAdapter photoGridAdapter = new PhotoGridAdapter();

    /**
     * True while the download bar is shown; thumbnail taps then toggle selection instead of
     * opening the photo.
     */
    boolean selectionMode = false;
    /**
     * Photos checked for download. Rebuilt thumbnails restore their checked state from it, and
     * savePhotos removes each saved or already-present photo on the UI thread.
     */
    Set<Photo> selectedPhotos = Collections.synchronizedSet(new HashSet<Photo>());

    /**
     * Maps list positions onto the week map: each week gives one header item followed by its
     * photos in rows of NPHOTOS_PER_ROW, in the map's newest-first order.
     */
    protected class PhotoGridAdapter extends BaseAdapter {

        /**
         * Cached item count, where -1 means stale; both notify overrides reset it so getCount
         * recomputes after photos changes.
         */
        private int nitems = -1;

        @Override
        public int getCount() {
            synchronized (this) {
                if (nitems < 0) {
                    int count = 0;
                    for (List<Photo> row : photos.values()) {
                        // The number of rows we need with NPHOTOS_PER_ROW items per row
                        count += (row.size() + NPHOTOS_PER_ROW - 1) / NPHOTOS_PER_ROW;
                        // Plus one item per week for the week header
                        count++;
                    }
                    // For weeks of 5 and 4 photos this gives (1 + 2) + (1 + 1) = 5 items.
                    nitems = count;
                }
                return nitems;
            }
        }

        @Override
        public boolean isEnabled(int pos) { return false; }

        @Override
        public Object getItem(int pos) { return null; }

        @Override
        public long getItemId(int pos) { return 0; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            View layout = null;

            for (Long weekKey : photos.keySet()) {

                final long key = weekKey;

                // A remaining pos of 0 lands on this week's header.
                if (pos < 1) {

                    layout = getLayout(R.layout.photogridsectionheader);

                    TextView photoGridWeekLabel =
                            (TextView)layout.findViewById(R.id.photoGridWeekLabel);

                    TextView photoGridNphotosLabel =
                            (TextView)layout.findViewById(R.id.photoGridNphotosLabel);

                    photoGridWeekLabel.setText(weekString(key));

                    photoGridNphotosLabel.setText(getString(R.string.nphotos, photos.get(key).size()));

                    break;
                }
                else {

                    // Drops the header's position, then skips this week's rows if pos lies beyond
                    // them.
                    pos--;
                    List<Photo> group = photos.get(key);
                    int maxIndex = group.size();
                    int nrows = (maxIndex + NPHOTOS_PER_ROW - 1) / NPHOTOS_PER_ROW;
                    if (pos >= nrows) {
                        pos -= nrows;
                        continue;
                    }

                    layout = getLayout(R.layout.photogridrow);

                    int ids[] = { R.id.photoThumbnail1,
                        R.id.photoThumbnail2, R.id.photoThumbnail3,
                        R.id.photoThumbnail4 };

                    // First photo index for this row; pos 1 in a week of 5 starts at index 4,
                    // leaving one photo and three hidden cells.
                    int index = pos * NPHOTOS_PER_ROW;

                    for (int i = 0; i < NPHOTOS_PER_ROW; i++) {

                        final CheckedImageView thumbnail =
                          (CheckedImageView)layout.findViewById(ids[i]);

                        makeSquare(thumbnail);

                        if (index < maxIndex) {

                            final Photo p = group.get(index);

                            try {
                                JSONObject img = p.getImage("thumbnail");
                                fetchImageToImageView(img.getString("url"), thumbnail);
                            }
                            catch (JSONException e) { e.printStackTrace(); }

                            // Restores the check state, since rows are rebuilt from scratch on
                            // every scroll or notify.
                            thumbnail.setChecked(selectedPhotos.contains(p));

                            thumbnail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // In download mode a tap flips both the checkbox and
                                    // membership in selectedPhotos together.
                                    if (selectionMode) {
                                        if (thumbnail.isChecked()) {
                                            thumbnail.setChecked(false);
                                            selectedPhotos.remove(p);
                                        } else {
                                            thumbnail.setChecked(true);
                                            selectedPhotos.add(p);
                                        }
                                    } else {
                                        showPhoto(p);
                                    }
                                }
                            });

                            thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    // Opens the view/save menu only outside download mode, but
                                    // returns true so the long press is consumed and no click
                                    // follows.
                                    if (! selectionMode) {
                                        showPhotoMenu(p);
                                    }
                                    return true;
                                }
                            });

                        } else {

                            // Cells past the week's last photo stay in the layout but invisible,
                            // so they still take their column's space.
                            thumbnail.setVisibility(View.INVISIBLE);
                        }

                        index++;
                    }

                    // A row was built, so the walk over weeks stops here.
                    break;
                }
            }

            return layout;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            synchronized (this) {
                nitems = -1;
            }
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
            synchronized (this) {
                nitems = -1;
            }
        }
    }

    /**
     * Thumbnail width recorded from the first cell measured; 0 means not yet recorded.
     */
    private int squareWidth = 0;

    /**
     * Gives a thumbnail a height equal to the recorded width. The first call records the width of
     * the view passed in and goes through makeSquareDelayed, which calls back here; later calls
     * just apply the recorded width.
     */
    private void makeSquare(ImageView v) {

        if (squareWidth == 0) {
            squareWidth = v.getWidth();
            makeSquareDelayed(v);
        } else {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = squareWidth;
            v.setLayoutParams(lp);
        }
    }

    public void makeSquareDelayed(final ImageView v) {
        makeSquare(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hides the action bar, registers one receiver for both post and reply feed events, and
        // sets the grid layout.
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        FeedReceiver postReceiver = new FeedReceiver() {
            @Override
            public void onReceive(String kind, Bundle data) {
                // Only events for this activity's group trigger a refresh; events with no group
                // field are ignored.
                String eventGid = data.getString("group");
                if (eventGid != null && eventGid.equals(gid)) refreshImages();
            }
        };

        setFeedReceiver("post", postReceiver);
        setFeedReceiver("reply", postReceiver);

        setScreenView(R.layout.photogrid);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls photos newer than the newest one shown; before the first page has loaded,
        // refreshImages returns at once.
        refreshImages();
    }

    /**
     * Reads the group id from the intent URI, sets up navigation, binds the adapter and scroll
     * paging, then requests the first page. A path other than exactly albumgrid/<gid> shows the
     * bad-access alert and returns before anything is bound.
     */
    public void initList() {

        Uri data = getIntent().getData();
        List<String> path = data.getPathSegments();
        if (path.size() != 2 || !path.get(0).equals("albumgrid")) {
            alert(R.string.dialog_badaccess, true);
            return;
        }

        gid = path.get(1);

        Log.i(TAG, "PhotoGridActivity: gid=" + gid + " uid=" + uid);

        setScreenTitle("");
        initNav();

        photoGridList.setAdapter(photoGridAdapter);

        // Loads the next page whenever the last visible item is the list's last. A scroll-state
        // change recomputes the visible window and reuses onScroll; first 10 and last 19 give a
        // count of 10, and with 20 items 10 + 10 >= 20 triggers a load.
        photoGridList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView list, int scrollState) {
                onScroll(list, list.getFirstVisiblePosition(),
                    list.getLastVisiblePosition() - list.getFirstVisiblePosition() + 1,
                    list.getCount());
            }
            @Override
            public void onScroll(AbsListView list, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount >= totalItemCount)
                    loadMoreImages();
            }
        });

        // First page request; if the scroll listener also calls loadMoreImages, the lock-protected
        // flags make the second call return early.
        loadMoreImages();
    }

    /**
     * Normal bar: back to the album, refresh on the left, and on the right a download button that
     * switches to selection mode.
     */
    protected void initNav() {

        initScreenTitle("", "");

        setBackButton(getNextIntent("album/" + gid, Intent.FLAG_ACTIVITY_CLEAR_TOP));

        setLeftButton(R.string.refresh, R.drawable.av_replay)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshImages();
                }
            });

        setRightButton(R.string.download, R.drawable.content_save)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Enters selection mode with an empty selection, then swaps the bar for
                        // the download controls.
                        selectionMode = true;
                        selectedPhotos.clear();
                        toastAlert(R.string.dialog_nophotostodownload);
                        initNavDownload();
                    }
                });
    }

    /**
     * Download bar: cancel clears the selection and restores the normal bar, and OK saves the
     * checked photos. After OK the bar stays in download mode unless savePhotos reports no
     * failures.
     */
    protected void initNavDownload() {

        initScreenTitle(getString(R.string.download) + ": ", "");

        setBackButton(getNextIntent("album/" + gid, Intent.FLAG_ACTIVITY_CLEAR_TOP));

        setLeftButton(android.R.string.cancel, R.drawable.navigation_cancel)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionMode = false;
                    selectedPhotos.clear();
                    initNav();
                }
            });

        setRightButton(android.R.string.ok, R.drawable.navigation_accept)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        savePhotos(selectedPhotos);
                    }
                });
    }

    /**
     * Sets the title to prefix + group name + suffix. The name comes from the app's cache, or else
     * from a GET of /g/<gid> whose result is then cached. On an API or JSON error the title is
     * left unchanged; otherwise it is set on the UI thread.
     */
    protected void initScreenTitle(final String prefix, final String suffix) {

        String name = app.getCachedGroupName(gid);
        if (name == null) {
            try {
                JSONObject json = APIHelper.requestGet("/g/" + gid, token);
                name = json.getJSONObject("group").getString("name");
                app.setCachedGroupName(gid, name);
            }
            catch (APIException e) { handleAPIException(e); return; }
            catch (JSONException e) { handleJSONException(e); return; }
        }

        final String s = name;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setScreenTitle(prefix + s + suffix);
            }
        });
    }

    /**
     * Files a photo under the week of its creation date and keeps that week's list sorted newest
     * first.
     */
    protected void addPhotoToMap(Photo p, Map<Long, List<Photo>> photos) {

        long key = weekKey(new Date(p.getCreatedAt()));

        List<Photo> group = photos.get(key);
        if (group == null) {
            group = new ArrayList<Photo>();
            photos.put(key, group);
        }

        // binarySearch returns -(insertion point) - 1 when no photo has the same time, so -3 means
        // insert at index 2. An equal timestamp inserts before the match, so photos sharing a time
        // are all kept.
        int i = Collections.binarySearch(group, p, PHOTO_COMPARATOR);
        if (i < 0) group.add(-i - 1, p);
        else group.add(i, p);
    }

    /**
     * Starts a page load unless the last page was reached or a load is running. The check and the
     * flag set happen under one lock, so two callers can't both start.
     */
    protected void loadMoreImages() {

        synchronized (this) {
            if (endOfPhotos) return;
            if (loadingInProgress) return;
            loadingInProgress = true;
        }

        doLoadMoreImages();
    }

    /**
     * Fetches up to 20 photos older than the cursor in upto, merges them into a copy of the
     * current week map and swaps that in on the UI thread. The outer finally always clears
     * loadingInProgress and writes endOfPhotos from eop, so a failed request leaves more pages
     * possible.
     */
    protected void doLoadMoreImages() {

        boolean eop = false;
        final TreeMap<Long, List<Photo>> newPhotos;

        // The cursor is read before nextPhoto is cleared. On the first page it is null. If the
        // request fails, nextPhoto gets it back, so the next load asks for the same page.
        String upto = nextPhoto;
        JSONObject json;

        Log.d(TAG, "doLoadMoreImages: upto=" + upto);

        try {
            nextPhoto = null;

            JSONArray elements;

            try {
                startProgress(R.string.dialog_readingphotolist);
                json = APIHelper.requestGet("/g/" + gid + "/photos",
                        new String[] { "url", "1", "limit", "20", "upto", upto }, token);
                endProgress();

                JSONObject list = json.getJSONObject("list");
                elements = list.getJSONArray("elements");

                // A list without a next field marks the last page.
                try { nextPhoto = list.getString("next"); }
                catch (JSONException e) {
                    nextPhoto = null;
                    eop = true;
                }
            }
            catch (JSONException e) { nextPhoto = upto; handleJSONException(e); return; }
            catch (APIException e) { nextPhoto = upto; handleAPIException(e); return; }
            finally {
                endProgress();
            }

            int nphotos = elements.length();
            newPhotos = new TreeMap<Long, List<Photo>>(KEY_COMPARATOR);

            Log.d(TAG, "loadImages: nphotos=" + nphotos + " next=" + (nextPhoto == null ? "(null)" : nextPhoto));

            // An empty page leaves newPhotos empty, so the UI step keeps the current map and only
            // renotifies.
            if (nphotos > 0) {

                newPhotos.putAll(photos);

                for (int i = 0; i < nphotos; i++) {

                    try {

                        json = elements.getJSONObject(i);
                        // A photo whose JSON fails to parse is logged and skipped; the rest of the
                        // page still goes in.
                        Photo p = Photo.fromJSON(json, json);

                        addPhotoToMap(p, newPhotos);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The map is replaced on the UI thread, where getView reads it; notifyDataSetChanged
            // also resets the adapter's cached count.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (! newPhotos.isEmpty()) {
                        photos = newPhotos;
                    }
                    photoGridAdapter.notifyDataSetChanged();
                }
            });

            synchronized (this) {
                // Refresh is allowed only from this point on.
                initialPhotosAvailable = true;
            }
        }
        finally {

            synchronized (this) {
                loadingInProgress = false;
                endOfPhotos = eop;
            }
        }
    }

    /**
     * Fetches photos newer than the newest one shown and merges them the same way doLoadMoreImages
     * does, with user set on the request and the paging cursor left alone. It is skipped before
     * the first page loads or while a load runs, and its finally always releases
     * loadingInProgress.
     */
    public void refreshImages() {

        synchronized (this) {
            if (! initialPhotosAvailable) return;
            if (loadingInProgress) return;
            loadingInProgress = true;
        }

        final TreeMap<Long, List<Photo>> newPhotos;
        JSONObject json;

        String since = null;
        if (! photos.isEmpty()) {
            // The newest photo is the first entry of the first week, since weeks and lists are
            // both newest first; its creation time becomes since. With no photos, since stays
            // null.
            Photo latest = photos.get(photos.firstKey()).get(0);
            since = "" + latest.getCreatedAt();
        }

        Log.d(TAG, "refreshImages: since=" + since);

        try {

            JSONArray elements;

            try {
                startProgress(R.string.dialog_readingphotolist);
                json = APIHelper.requestGet("/g/" + gid + "/photos",
                    new String[]{"url", "1", "user", "1", "limit", "20", "since", since}, token);
                endProgress();

                JSONObject list = json.getJSONObject("list");
                elements = list.getJSONArray("elements");
            }
            catch (JSONException e) { handleJSONException(e); return; }
            catch (APIException e) { handleAPIException(e); return; }
            finally {
                endProgress();
            }

            int nphotos = elements.length();
            newPhotos = new TreeMap<Long, List<Photo>>(KEY_COMPARATOR);

            Log.d(TAG, "refreshImages: nphotos=" + nphotos + " next=" + (nextPhoto == null ? "(null)" : nextPhoto));

            if (nphotos > 0) {

                newPhotos.putAll(photos);

                for (int i = 0; i < nphotos; i++) {

                    try {

                        json = elements.getJSONObject(i);
                        Photo p = Photo.fromJSON(json, json);

                        addPhotoToMap(p, newPhotos);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!newPhotos.isEmpty()) {
                        photos = newPhotos;
                    }
                    photoGridAdapter.notifyDataSetChanged();
                }
            });
        }
        finally {

            synchronized (this) {
                loadingInProgress = false;
            }
        }
    }

    protected void showPhotoMenu(final Photo p) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.managephoto);

        builder.setItems(R.array.photogridmenu,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            showPhoto(p);
                            break;
                        }
                        case 1: {
                            Set<Photo> ps = new HashSet<Photo>();
                            ps.add(p);
                            savePhotos(ps);
                            break;
                        }
                    }
                }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void showPhoto(Photo p) {
        // Opens the photo screen for this group and photo, with from=grid in the path's query.
        startActivity(getNextIntent("photo/" + gid + "/" + p.getId() + "?from=grid"));
    }

    /**
     * Downloads each selected photo's original image into the file Shared.getPhotoFile gives for
     * its creation date. It counts saved, duplicate and failed photos, asks the gallery to rescan
     * the new files and reports the counts. Each saved or duplicate photo is removed from selected
     * on the UI thread so its thumbnail unchecks, and selection mode ends only when nothing
     * failed.
     */
    protected void savePhotos(final Set<Photo> selected) {

        int nphotos = selected.size();
        int nsaved = 0;
        int nduplicate = 0;

        ArrayList<File> savedPhotos = new ArrayList<File>();

        try {

            startProgress(getString(R.string.dialog_savingnphotos, selected.size()));

            // Iterates over an array copy because removals from selected can happen while this
            // loop runs.
            for (Photo p : selected.toArray(new Photo[0])) {

                String url;
                // A photo without an original URL counts as failed, since it is neither saved nor
                // a duplicate.
                try { url = p.getImage("original").getString("url"); }
                catch (JSONException e) { handleJSONException(e); continue; }

                // The target file depends only on the creation date. An existing file counts as a
                // duplicate and is not downloaded again, so a failed download deletes its partial file.
                File savedPhoto = Shared.getPhotoFile(new Date(p.getCreatedAt()));
                if (savedPhoto.exists()) {
                    nduplicate++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selected.remove(p);
                            photoGridAdapter.notifyDataSetChanged();
                        }
                    });
                    continue;
                }

                try {

                    URL pUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)pUrl.openConnection();

                    conn.setRequestMethod("GET");

                    conn.addRequestProperty("User-Agent", APIHelper.getAgentString());
                    conn.setDoInput(true);
                    conn.setDoOutput(false);

                    InputStream inputStream = new BufferedInputStream(conn.getInputStream());

                    OutputStream outputStream;
                    // If the file can't be opened, the input stream is closed before the error is
                    // rethrown.
                    try {
                        outputStream = new BufferedOutputStream(new FileOutputStream(savedPhoto));
                    } catch (IOException e) {
                        inputStream.close();
                        throw e;
                    }

                    // Copies in 64 KiB chunks until read returns -1 at end of stream.
                    byte buffer[] = new byte[65536];

                    try {

                        int len;

                        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1)
                            outputStream.write(buffer, 0, len);

                    } finally {

                        // close errors are ignored
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }

                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }

                    // Counted as saved only after the whole stream was copied and both streams
                    // closed.
                    nsaved++;
                    savedPhotos.add(savedPhoto);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selected.remove(p);
                            photoGridAdapter.notifyDataSetChanged();
                        }
                    });

                } catch (MalformedURLException e) {

                    // A bad URL is logged and counts as failed; no file has been created at that
                    // point.
                    Log.e(TAG, "failed to save photo", e);
                } catch (IOException e) {

                    Log.e(TAG, "failed to save photo", e);
                    savedPhoto.delete();
                }
            }
        } finally {

            // The progress indicator ends even if an unexpected exception leaves the loop.
            endProgress();
        }

        if (! savedPhotos.isEmpty()) {
            rescanGallery(savedPhotos.toArray(new File[0]));
        }

        // Failed is whatever was neither saved nor a duplicate. With 5 selected, 3 saved and 1
        // already present, nfailed is 1 and the error-with-duplicates message is chosen; the
        // format arguments are total, failed, duplicate and saved, in that order.
        int nfailed = nphotos - nsaved - nduplicate;
        String msg = getString(nfailed > 0 ?
          (nduplicate > 0 ? R.string.dialog_savedphotoserrdup : R.string.dialog_savedphotoserr)
          : (nduplicate > 0 ? R.string.dialog_savedphotosdup : R.string.dialog_savedphotos),
          nphotos, nfailed, nduplicate, nsaved);
        alert(msg);
        if (nfailed == 0) {
            selectionMode = false;
            initNav();
        }
    }

    /**
     * Opens the image-source dialog through the activity's managed-dialog id.
     */
    public void photoAddButtonClicked() { showDialog(DIALOG_IMAGE_RETRIEVE_FOR_UPLOAD); }

    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_IMAGE_RETRIEVE_FOR_UPLOAD = 12346;

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog d = null;

        if (id == DIALOG_IMAGE_RETRIEVE_FOR_UPLOAD) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.imageretrievemenu);

            builder.setItems(R.array.imageretrievemenu,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen menu index is passed as image-source to the upload screen for
                        // this group.
                        Intent i = getNextIntent("upload/" + gid);
                        i.putExtra("image-source", which);
                        startActivity(i);
                    }
                });

            hideSoftKeyboard();

            d = builder.create();
        } else {

            d = super.onCreateDialog(id);
        }

        return d;
    }
}
