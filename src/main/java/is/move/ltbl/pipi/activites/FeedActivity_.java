/*
 * Binds mListView and calls setup after every setContentView, sends loadFeed's parent body to a
 * BackgroundExecutor thread, and queues each reloadData call on handler_ so the parent's version
 * runs on the thread that created the activity. Runtime failures on either path are logged through
 * CrashlyticsLog.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.FeedItem;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

import java.util.List;

/**
 * Subclass that binds the feed list, reads the feed on a background thread and hands the new
 * items to the UI thread.
 */
public final class FeedActivity_
    extends FeedActivity
{

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, the
     * UI thread when Android creates it, so posted work runs there.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // setup runs right after mListView is bound, and again on every later setContentView.
        mListView = ((ListView) findViewById(R.id.mListView));
        setup();
    }

    @Override
    public void setContentView(int layoutResID) {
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
                // On SDK levels below 5, the first back press (repeat count 0) calls
                // onBackPressed; held repeats are ignored here. All keys then reach super.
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

    public static FeedActivity_.IntentBuilder_ intent(Context context) {
        return new FeedActivity_.IntentBuilder_(context);
    }

    @Override
    public void reloadData(final List<FeedItem> newItems) {
        // Returns before the parent runs; the posted runnable calls it on handler_'s thread once
        // earlier queued messages finish.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // newItems is the caller's own List, passed by reference, so changes made to
                    // it before the post runs are what the parent sees.
                    FeedActivity_.super.reloadData(newItems);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(FeedActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void loadFeed() {
        // loadFeed returns at once; its parent body runs on a BackgroundExecutor thread and must
        // not touch views directly.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    FeedActivity_.super.loadFeed();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(FeedActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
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
            intent_ = new Intent(context, FeedActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public FeedActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
