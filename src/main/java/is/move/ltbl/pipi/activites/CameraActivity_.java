/*
 * Sets the camera layout right after the parent's onCreate, and that setContentView call binds
 * cameraPreviewPane and both buttons, wires each button's click to its parent handler and ends
 * with initViews. Because binding happens in setContentView, the parent's onCreate runs while
 * these fields are still null. IntentBuilder_ starts this subclass so the bindings apply.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;

/**
 * Subclass that sets the camera screen's layout, binds its pane and buttons and sets up the
 * buttons for the cameras found.
 */
public final class CameraActivity_
    extends CameraActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // init_ is empty, so the parent's onCreate sees only default field values.
        super.onCreate(savedInstanceState);
        // Set here, before onResume opens the camera into the preview pane.
        setContentView(R.layout.camera);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // The casts assume the layout declares these ids as a FrameLayout and two Buttons; a
        // mismatch throws ClassCastException.
        cameraPreviewPane = ((FrameLayout) findViewById(R.id.cameraPreviewPane));
        cameraSwitchButton = ((Button) findViewById(R.id.cameraSwitchButton));
        cameraTakeButton = ((Button) findViewById(R.id.cameraTakeButton));
        {
            // The button is looked up again as a plain View; a null lookup, when the id is absent,
            // skips wiring its click.
            View view = findViewById(R.id.cameraSwitchButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CameraActivity_.this.cameraSwitchButtonClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.cameraTakeButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CameraActivity_.this.cameraTakeButtonClicked();
                    }

                }
                );
            }
        }
        // initViews runs only after both buttons and the pane are bound, and again on every later
        // setContentView.
        initViews();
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
                // Below SDK level 5, the first back press (repeat count 0) calls onBackPressed;
                // repeats do not. Either way super.onKeyDown gets the key.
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

    public static CameraActivity_.IntentBuilder_ intent(Context context) {
        return new CameraActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, CameraActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces the Intent's existing flags.
         */
        public CameraActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            // Non-Activity contexts must set FLAG_ACTIVITY_NEW_TASK via flags before start.
            context_.startActivity(intent_);
        }

    }

}
