/*
 * Makes the layout binding happen inside every setContentView overload, and turns the group
 * refresh, rename, leave and image-received calls into ones that return at once while the parent's
 * bodies run on a BackgroundExecutor thread. Runtime failures there are logged through
 * CrashlyticsLog rather than reaching the caller. IntentBuilder_ builds an Intent aimed at this
 * subclass, the class that must be started for these bindings to exist.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that binds the album list and its item clicks, and runs the album requests on a
 * background thread.
 */
public final class AlbumSettingsActivity_
    extends AlbumSettingsActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate so any field it set would be ready for the parent; here
        // it sets nothing.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * Runs inside setContentView, so the list is bound before the parent's onCreate sets its
     * adapter.
     */
    private void afterSetContentView_() {
        settingsMenuList = ((ListView) findViewById(R.id.settingsMenuList));
        {
            // A null lookup, when the current layout has no settingsMenuList, skips the listener
            // instead of failing.
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.settingsMenuList));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AlbumSettingsActivity_.this.settingsMenuListClicked(position);
                    }

                }
                );
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView call repeats the binding, so a second layout gets its own listener.
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Below SDK level 5 the first press (repeat count 0) is sent to onBackPressed; on
                // level 4 a held key with repeat count 1 or more is not, and from level 5 up this
                // branch is skipped.
                if (SdkVersionHelper.getSdkInt()< 5) {
                    if (event.getRepeatCount() == 0) {
                        onBackPressed();
                    }
                }
                break;
            default:
                break;
        }
        // Every key, back included, still reaches super.onKeyDown, whose result is returned.
        return super.onKeyDown(keyCode, event);
    }

    public static AlbumSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new AlbumSettingsActivity_.IntentBuilder_(context);
    }

    @Override
    protected void refreshGroupList() {
        // Returns at once; the parent's refresh runs later on a background thread, so it must not
        // touch views directly and the caller gets no completion signal.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    AlbumSettingsActivity_.super.refreshGroupList();
                } catch (RuntimeException e) {
                    // A RuntimeException is logged and swallowed here, so it never reaches the
                    // caller or crashes the app; an Error still propagates.
                    CrashlyticsLog.e(AlbumSettingsActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void changeGroupNameTo(final String newname) {
        // newname is captured by the runnable and handed unchanged to the parent on the background
        // thread.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    AlbumSettingsActivity_.super.changeGroupNameTo(newname);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(AlbumSettingsActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    protected void doLeaveAlbum(final boolean soleMember) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    AlbumSettingsActivity_.super.doLeaveAlbum(soleMember);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(AlbumSettingsActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void onImageReceived(final Uri u) {
        // The received Uri goes to the parent on the background thread without any null check
        // here.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    AlbumSettingsActivity_.super.onImageReceived(u);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(AlbumSettingsActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, AlbumSettingsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags already on the Intent; it does not add to them.
         */
        public AlbumSettingsActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            // When context_ is not an Activity, Android requires FLAG_ACTIVITY_NEW_TASK to be set
            // through flags first.
            context_.startActivity(intent_);
        }

    }

}
