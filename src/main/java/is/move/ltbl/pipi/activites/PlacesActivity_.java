/*
 * Completes the places screen around its parent. init_ fetches the location manager before the
 * parent's onCreate runs. Each setContentView binds placesList and forwards list taps, as adapter
 * items, to placesListItemClicked. initPlaces and addPlaceAs return immediately and run the
 * parent's versions on the background executor, logging any RuntimeException. Back-key handling
 * and the intent builder work as in the other screen subclasses.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Location;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that injects the location manager, binds the places list and its item clicks, and runs
 * the place requests on a background thread.
 */
public final class PlacesActivity_
    extends PlacesActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        // Runs before super.onCreate, so locationManager is already set when the parent's onCreate
        // runs.
        locationManager = ((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));
    }

    private void afterSetContentView_() {
        // Runs after each setContentView overload, so a second layout rebinds both the field and
        // the click listener to the new views.
        placesList = ((ListView) findViewById(R.id.placesList));
        {
            // The map header's item is null, which placesListItemClicked ignores.
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.placesList));
            // A layout without placesList leaves item clicks unwired instead of failing.
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Uses the adapter the list reports, so positions count header rows. The
                        // parent receives the row's data object, not its position.
                        PlacesActivity_.this.placesListItemClicked(parent.getAdapter().getItem(position));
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
                // Platforms below version 5 do not call onBackPressed for the back key. Only the
                // first press, with a repeat count of 0, triggers it here.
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

    public static PlacesActivity_.IntentBuilder_ intent(Context context) {
        return new PlacesActivity_.IntentBuilder_(context);
    }

    @Override
    void initPlaces() {
        // Package-private like the parent's version. The caller returns before loading starts, so
        // any result must reach the screen from inside the parent's code, on the main thread.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PlacesActivity_.super.initPlaces();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PlacesActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    protected void addPlaceAs(final String customPlaceName, final Location location) {
        // customPlaceName and location are captured and read on the executor thread after this
        // call has returned. A RuntimeException there is logged, not reported to the caller.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PlacesActivity_.super.addPlaceAs(customPlaceName, location);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PlacesActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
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
            // The intent names this subclass, so the background wrappers apply when it starts.
            // flags replaces all earlier flags, and get returns the same Intent that start uses.
            intent_ = new Intent(context, PlacesActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public PlacesActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
