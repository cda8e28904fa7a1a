/*
 * Extends MemberListFragment to bind friendListView from the inflated layout and to run the list
 * fetch and room creation on a background executor. onCreateView stores the root view, then looks
 * up the list and calls initView, so findViewById returns views only after the view is created.
 * Runtime exceptions in the background work are logged rather than rethrown.
 */
package is.move.ltbl.pipi.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

public final class MemberListFragment_
    extends MemberListFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_();
        super.onCreate(savedInstanceState);
    }

    private void init_() {
    }

    /**
     * Must run after contentView_ is assigned, since findViewById reads it, and initView needs
     * friendListView set.
     */
    private void afterSetContentView_() {
        friendListView = ((ListView) findViewById(R.id.friendListView));
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        afterSetContentView_();
        return contentView_;
    }

    /**
     * The mapped findViewById(), retrieve the {@code View} with the {@code id} resource id
     * @param id the viewById id
     * @return NULL if the view is not found else the view
     */
    public View findViewById(int id) {
        return (contentView_ == null)?null:contentView_.findViewById(id) ;
    }

    @Override
    public void addFriendList() {
        // The fetch runs off the UI thread and notifyDataSet hands the result back to it; this
        // method returns before the fetch finishes.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    MemberListFragment_.super.addFriendList();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e("MemberListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void createRoom(final String name, final User user, final Uri imageUri) {
        // Room creation and its network calls run on a background thread, so callers such as
        // onItemClick return at once.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    MemberListFragment_.super.createRoom(name, user, imageUri);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e("MemberListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
