/*
 * Connects the room form's views and clicks and moves createRoom off the main thread. init_ runs
 * before the parent's onCreate and sets nothing. Each setContentView overload lets the parent set
 * the layout first; afterSetContentView_ then looks up the name field, cover image and members
 * label, and connects the cover, members and create-button clicks to the parent's handlers. The
 * create request runs on the background executor, and any RuntimeException from it is logged. A
 * static builder makes intents that start this subclass.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

import java.io.InputStream;

/**
 * Subclass that binds the room form and its clicks and creates the room on a background thread.
 */
public final class RoomCreateActivity_
    extends RoomCreateActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ has to precede super.onCreate so anything it sets is ready for the parent; here it
        // sets nothing.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // These lookups need a layout, so they run only after the parent's setContentView. When
        // the parent sets room_create in onCreate, the three fields are filled before its onCreate
        // returns.
        roomNameText = ((EditText) findViewById(R.id.roomNameText));
        roomCoverImage = ((ImageView) findViewById(R.id.roomCoverImage));
        roomMembersLabel = ((TextView) findViewById(R.id.roomMembersLabel));
        {
            View view = findViewById(R.id.roomCoverImage);
            // A missing view leaves that click unwired instead of failing. The create button is
            // wired but not kept in a field.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        RoomCreateActivity_.this.roomCoverImageClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.roomMembersLabel);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        RoomCreateActivity_.this.roomMembersLabelClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.roomCreateButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // Calls through this subclass, so the createRoom it reaches is the
                        // background override below.
                        RoomCreateActivity_.this.roomCreateButtonClicked();
                    }

                }
                );
            }
        }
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
                // Platforms below version 5 do not route the back key to onBackPressed. A repeat
                // count of 0 limits this to the first press.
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

    public static RoomCreateActivity_.IntentBuilder_ intent(Context context) {
        return new RoomCreateActivity_.IntentBuilder_(context);
    }

    @Override
    public void createRoom(final String name, final InputStream image) {
        // Public here though protected in the parent, which Java allows. The InputStream opened on
        // the main thread is read on the executor thread, and the caller returns right away.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    RoomCreateActivity_.super.createRoom(name, image);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(RoomCreateActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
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
            // The intent targets this subclass so its wrappers apply. flags overwrites earlier
            // flags, and get returns the same Intent that start launches.
            intent_ = new Intent(context, RoomCreateActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public RoomCreateActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
