/*
 * Wraps the photo grid screen so that layout binding, click wiring and threading are handled
 * around the parent activity's own methods. Every setContentView overload ends in
 * afterSetContentView_, which looks up the grid list and add button, hooks the button to
 * photoAddButtonClicked, then calls initList. initNav, initNavDownload and makeSquareDelayed are
 * queued on handler_, so the parent code runs later on the handler's thread. refreshImages,
 * initScreenTitle, doLoadMoreImages and savePhotos go to BackgroundExecutor. Any RuntimeException
 * from queued work is logged through CrashlyticsLog and not rethrown, so the caller never sees it.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

import java.util.Set;

public final class PhotoGridActivity_
    extends PhotoGridActivity
{

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, which for
     * an Android activity is the main thread, so posted work runs there.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate; it is empty, so the order only matters if setup is
        // added to it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * Called only after a layout is set, so findViewById can find the views; if no layout contains
     * them the fields stay null.
     */
    private void afterSetContentView_() {
        photoGridList = ((ListView) findViewById(R.id.photoGridList));
        photoAddButton = findViewById(R.id.photoAddButton);
        {
            View view = findViewById(R.id.photoAddButton);
            // A layout without photoAddButton gets no click listener instead of a
            // NullPointerException.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoGridActivity_.this.photoAddButtonClicked();
                    }

                }
                );
            }
        }
        // initList comes last so it can use the fields bound just above.
        initList();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload calls super first so the views exist before binding; all three end the
        // same way.
        super.setContentView(layoutResID);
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
                // onBackPressed exists only from API level 5, so older platforms get it called
                // here by hand. Repeat count 0 means holding the key fires it once;
                // super.onKeyDown still runs in every case.
                if (SdkVersionHelper.getSdkInt()< 5) {
                    if (event.getRepeatCount() == 0) {
                        onBackPressed();
                    }
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static PhotoGridActivity_ .IntentBuilder_ intent(Context context) {
        return new PhotoGridActivity_ .IntentBuilder_(context);
    }

    @Override
    public void initNav() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // The super call runs on the next turn of the handler's queue, so initNav
                    // returns before navigation is set up.
                    PhotoGridActivity_.super.initNav();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoGridActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void initNavDownload() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoGridActivity_.super.initNavDownload();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoGridActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void makeSquareDelayed(final ImageView view) {
        // The parent method runs about 20 ms later, giving the ImageView time before it is
        // squared.
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoGridActivity_.super.makeSquareDelayed(view);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoGridActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        , 20);
    }

    @Override
    public void refreshImages() {
        // The parent method runs on a BackgroundExecutor thread and the caller returns at once, so
        // it must not touch views directly.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoGridActivity_.super.refreshImages();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoGridActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void initScreenTitle(final String prefix, final String suffix) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoGridActivity_.super.initScreenTitle(prefix, suffix);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoGridActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void doLoadMoreImages() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoGridActivity_.super.doLoadMoreImages();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoGridActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void savePhotos(final Set<Photo> selectedPhotos) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoGridActivity_.super.savePhotos(selectedPhotos);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoGridActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Builds an explicit Intent for this activity, bound to the given context.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, PhotoGridActivity_.class);
        }

        public Intent get() {
            // Returns the builder's own Intent, so changes to it also affect a later start().
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            // setFlags replaces every flag set before, so a second call to flags() wins.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
