/*
 * Subclasses PhotoViewActivity to bind its views and click handlers and to choose the thread that
 * several of its methods run on. Each setContentView overload looks up views into the parent's
 * fields and attaches listeners, so those fields are filled only after a layout is set. Methods
 * that touch views are posted to a Handler on the UI thread, while the loading, posting and
 * chat-connection methods run through BackgroundExecutor. Every wrapper returns before the
 * parent's code runs and catches RuntimeException, so a failure is logged rather than crashing
 * that thread. IntentBuilder_ builds and starts intents aimed at this class.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.FeedItem;
import is.move.ltbl.pipi.views.widgets.RoundedCornerImageView;

import org.json.JSONObject;

public final class PhotoViewActivity_
    extends PhotoViewActivity
{

    /**
     * Handler() binds to the looper of the creating thread. The activity is built on the main
     * thread, so posted Runnables run on the UI thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before the parent's onCreate, but it does nothing here, so the parent's setup
        // is unaffected.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three overloads bind views afterwards. The fields stay null until one of them is
        // called, and they refer to the views of the last layout set.
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        // Each cast throws ClassCastException if the id belongs to a different widget type; a
        // missing id leaves the field null.
        newMessageImageView = ((RoundedCornerImageView) findViewById(R.id.newMessageImageView));
        newMessagePane = ((LinearLayout) findViewById(R.id.newMessagePane));
        listView = ((ListView) findViewById(R.id.listView));
        photoCommentText = ((EditText) findViewById(R.id.photoCommentText));
        newMessageTextView = ((TextView) findViewById(R.id.newMessageTextView));
        {
            // A listener is attached only when the view exists, so a layout without one of these
            // ids simply skips it.
            View view = findViewById(R.id.newMessagePane);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        PhotoViewActivity_.this.newMessagePaneClicked();
                    }

                });
            }
        }
        {
            View view = findViewById(R.id.photoCommentButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        PhotoViewActivity_.this.postComment();
                    }

                });
            }
        }
        {
            View view = findViewById(R.id.photoReplyButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        PhotoViewActivity_.this.photoReplyButtonClicked();
                    }

                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before API level 5 the platform does not call onBackPressed, so the first back key press
        // is routed to it here. The event still goes on to super.
        if ((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used as PhotoViewActivity_.intent(ctx).flags(f).start() to open this screen.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void resetCommentText() {
        // Posting lets the background methods below call this safely. It runs later on the UI
        // thread, not before this method returns.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    PhotoViewActivity_.super.resetCommentText();
                } catch (RuntimeException e) {
                    is.move.ltbl.pipi.utils.CrashlyticsLog.e("PhotoViewActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void riseNewMessagePane(final FeedItem feedItem) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    PhotoViewActivity_.super.riseNewMessagePane(feedItem);
                } catch (RuntimeException e) {
                    is.move.ltbl.pipi.utils.CrashlyticsLog.e("PhotoViewActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void scrollComments(final boolean force) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    PhotoViewActivity_.super.scrollComments(force);
                } catch (RuntimeException e) {
                    is.move.ltbl.pipi.utils.CrashlyticsLog.e("PhotoViewActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void addReply(final String newpid, final JSONObject photo) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    PhotoViewActivity_.super.addReply(newpid, photo);
                } catch (RuntimeException e) {
                    // Unlike the other wrappers, this one logs the failure only to the Android
                    // log.
                    Log.e("PhotoViewActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void connectToChatServer() {
        // The parent's code runs off the UI thread. Any view changes it makes must go back through
        // the posted wrappers above.
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    PhotoViewActivity_.super.connectToChatServer();
                } catch (RuntimeException e) {
                    is.move.ltbl.pipi.utils.CrashlyticsLog.e("PhotoViewActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void loadComments(final String since) {
        // since is passed through unchanged, and the caller returns before loading starts.
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    PhotoViewActivity_.super.loadComments(since);
                } catch (RuntimeException e) {
                    is.move.ltbl.pipi.utils.CrashlyticsLog.e("PhotoViewActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void doLoadComments(final String since) {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    PhotoViewActivity_.super.doLoadComments(since);
                } catch (RuntimeException e) {
                    is.move.ltbl.pipi.utils.CrashlyticsLog.e("PhotoViewActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void postComment() {
        // The comment button's click handler calls this on the UI thread, so the parent's posting
        // work runs in the background instead.
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    PhotoViewActivity_.super.postComment();
                } catch (RuntimeException e) {
                    is.move.ltbl.pipi.utils.CrashlyticsLog.e("PhotoViewActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void loadImageReactionsAndComments() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    PhotoViewActivity_.super.loadImageReactionsAndComments();
                } catch (RuntimeException e) {
                    is.move.ltbl.pipi.utils.CrashlyticsLog.e("PhotoViewActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Wraps one Intent aimed at PhotoViewActivity_. get() returns that same instance, so changes
     * made to it also affect start().
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, PhotoViewActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set earlier rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            // Starting from a Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, which
            // has to be passed through flags().
            context_.startActivity(intent_);
        }

    }

}
