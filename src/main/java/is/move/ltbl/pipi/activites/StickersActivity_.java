/*
 * Sets the stickers layout right after the parent's onCreate. That call binds the grid, wires its
 * item taps to gridViewItemClicked with the tapped Sticker, and calls setupViews. loadStickers is
 * moved onto a background thread so the parent's loading body runs off the UI thread. The builder
 * carries no extras.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that sets the stickers layout, binds the grid and its item clicks, and loads the
 * sticker list on a background thread.
 */
public final class StickersActivity_
    extends StickersActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Setting the layout here is what triggers the binding and setupViews, after the parent's
        // onCreate has finished.
        setContentView(R.layout.stickers);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        gridView = ((GridView) findViewById(R.id.gridView));
        {
            // The grid is looked up again as a plain AdapterView only to attach the item listener.
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.gridView));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item comes from the grid's current adapter at the tapped position
                        // and is cast to Sticker, so that adapter must hold Sticker items or the
                        // cast throws.
                        StickersActivity_.this.gridViewItemClicked(((StickersActivity.Sticker) parent.getAdapter().getItem(position)));
                    }

                }
                );
            }
        }
        // setupViews runs once the grid field and its listener are set, and again on any later
        // setContentView.
        setupViews();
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
                // Below API level 5, a back press that is not a repeat calls onBackPressed by
                // hand, and super still receives the event.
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

    public static StickersActivity_.IntentBuilder_ intent(Context context) {
        return new StickersActivity_.IntentBuilder_(context);
    }

    @Override
    public void loadStickers() {
        // Returns at once; anything the parent's body produces has to be handed back to the UI
        // thread before it touches the grid.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    StickersActivity_.super.loadStickers();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(StickersActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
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
            intent_ = new Intent(context, StickersActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public StickersActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
