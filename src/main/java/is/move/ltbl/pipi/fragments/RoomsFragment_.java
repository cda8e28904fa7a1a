/*
 * Subclass of RoomsFragment that keeps the view returned by the parent's onCreateView, so
 * findViewById can search it. It also moves three room operations off the calling thread. Each of
 * the three overrides hands the parent's implementation to BackgroundExecutor and returns at once.
 * Any RuntimeException thrown there is logged and swallowed, so callers get no result or error
 * back.
 */
package is.move.ltbl.pipi.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import is.move.ltbl.pipi.models.Room;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

public final class RoomsFragment_
    extends RoomsFragment
{

    /**
     * Stays null until onCreateView runs, and until then findViewById returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The init hook runs before the parent's onCreate; both hooks are empty here.
        init_();
        super.onCreate(savedInstanceState);
    }

    private void init_() {
    }

    private void afterSetContentView_() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the view; this class only records it for findViewById.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        afterSetContentView_();
        return contentView_;
    }

    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public void createOneToOneRoom(final User partner) {
        // The room is created asynchronously, so code after the call cannot assume it exists yet.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // Qualified super calls the parent's method directly; an unqualified call
                    // would resolve to this override and submit another runnable instead of doing
                    // the work.
                    RoomsFragment_.super.createOneToOneRoom(partner);
                } catch (RuntimeException e) {
                    // The exception is only logged, so the caller is never told that creation
                    // failed.
                    CrashlyticsLog.e("RoomsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void createRoom(final String roomName, final User friend, final Uri imageUri) {
        // Same pattern as createOneToOneRoom: the parameters are final so the runnable can capture
        // them.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    RoomsFragment_.super.createRoom(roomName, friend, imageUri);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e("RoomsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void gotoChatRoom(final Room room) {
        // Navigation is also run through the executor, so whatever the parent does here happens on
        // a background thread.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    RoomsFragment_.super.gotoChatRoom(room);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e("RoomsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
