/*
 * Wraps the photo list screen in the same way, adding item clicks and more threaded work around
 * the parent activity. After any setContentView, afterSetContentView_ binds the add button, meta
 * layer, guide image and list, wires the add button and list item clicks, then calls initList.
 * loadImageDelayed, updatePhotos and removeImage are queued on handler_ so their parent code runs
 * on the handler's thread. Loading, liking, title and cover setup, received images and refreshes
 * go to BackgroundExecutor. A RuntimeException inside any queued task is logged via CrashlyticsLog
 * and swallowed, so callers cannot tell whether the work succeeded.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

import java.util.List;

public final class PhotoListActivity_
    extends PhotoListActivity
{

    /**
     * Bound to the Looper of the thread that creates the activity, normally the main thread, so
     * posted parent methods can update views.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ is empty; calling it before super.onCreate keeps any setup in it ahead of the
        // parent's onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * Runs after each setContentView; views the layout lacks leave their fields null.
     */
    private void afterSetContentView_() {
        photoAddButton = findViewById(R.id.photoAddButton);
        photoMetaLayer = findViewById(R.id.photoMetaLayer);
        photoGuideImage = findViewById(R.id.photoGuideImage);
        photoViewList = ((ListView) findViewById(R.id.photoViewList));
        {
            View view = findViewById(R.id.photoAddButton);
            // Skips the listener when the layout has no photoAddButton, avoiding a
            // NullPointerException.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoListActivity_.this.photoAddButtonClicked();
                    }

                }
                );
            }
        }
        {
            // The list view is looked up again as an AdapterView only to attach the item click
            // listener.
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.photoViewList));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item comes from parent.getAdapter(), the adapter the list really
                        // uses, at the clicked position; each item there must be a Photo, or the
                        // cast throws a ClassCastException.
                        PhotoListActivity_.this.photoViewListItemClicked(((Photo) parent.getAdapter().getItem(position)));
                    }

                }
                );
            }
        }
        // initList runs after the listeners are set, so it sees every bound field.
        initList();
    }

    @Override
    public void setContentView(int layoutResID) {
        // super first so the views exist before binding; all three overloads end the same way.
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
                // Before API level 5 the platform has no onBackPressed dispatch, so it is called
                // here on the first press only; a held key has repeat count above 0 and is
                // ignored. super.onKeyDown runs in all cases.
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

    /**
     * Starts a builder for an explicit Intent that opens this activity.
     */
    public static PhotoListActivity_ .IntentBuilder_ intent(Context context) {
        return new PhotoListActivity_ .IntentBuilder_(context);
    }

    @Override
    public void loadImageDelayed(final ImageSourceAdapter photoSourceAdapter, final ImageView photoImage, final int intrinsicWidth, final int intrinsicHeight) {
        // The parent method runs about 20 ms later on the handler's thread; its arguments are
        // captured now, so the ImageView passed is the one loaded even if a list row is reused
        // before then.
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.loadImageDelayed(photoSourceAdapter, photoImage, intrinsicWidth, intrinsicHeight);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        , 20);
    }

    @Override
    public void updatePhotos(final List<Photo> newPhotos) {
        // Lets code on any thread hand over a new photo list; the parent method runs on the
        // handler's thread in the order calls were posted.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.updatePhotos(newPhotos);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void removeImage(final String pid) {
        // Like updatePhotos, the removal is queued rather than done at once, so it lands after any
        // earlier posted update.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.removeImage(pid);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void doLoadMoreImages() {
        // The parent method runs on a BackgroundExecutor thread and this call returns at once, so
        // the parent code cannot touch views directly.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.doLoadMoreImages();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void likeOrUnlikePhoto(final Photo photo) {
        // The Photo reference, not a copy, is handed to the background task, so changes made to it
        // before the task runs are visible there.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.likeOrUnlikePhoto(photo);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void initScreenTitleAndCover() {
        // The title and cover setup runs off the caller's thread; an exception is only logged, so
        // the screen may be left without them.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.initScreenTitleAndCover();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void onImageReceived(final Uri file) {
        // The received Uri is handled on a background thread, so the caller returns before the
        // image is processed.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.onImageReceived(file);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void refreshImage(final String pid) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.refreshImage(pid);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void refreshImages(final boolean silent) {
        // The silent flag is captured at call time and passed unchanged to the parent
        // refreshImages.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.refreshImages(silent);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void refreshReaction(final String pid) {
        // The background task runs the parent refreshReaction with the pid captured at call time,
        // apart from this method's caller.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoListActivity_.super.refreshReaction(pid);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoListActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Holds both the context and an explicit Intent for this activity; start() launches it from
     * that same context.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, PhotoListActivity_.class);
        }

        public Intent get() {
            // Returns the builder's own Intent, so later edits to it also change what start()
            // sends.
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            // setFlags overwrites every earlier flag rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
