/*
 * Lets the user pick one of a group's saved places, or name the current location as a new place,
 * and returns the choice to the caller. onCreate reads the group id from a "places/{gid}" data
 * path, puts a map header above the list, loads and sorts the group's places, and starts network
 * location updates. Each location fix moves the single map marker, reverse-geocodes a place name
 * and refreshes the list; the first row becomes "add place" once a location is known. Choosing a
 * saved place, or confirming a new name, ends the screen through returnPlace with the current
 * location and the place name. API and JSON errors go through handleAPIException, which picks a
 * dialog or a toast.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Location;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.utils.ViewHelper;
import is.move.ltbl.pipi.views.widgets.CommonViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesActivity
    extends MapActivity
{
    private static final String TAG = "PlacesActivity";

    String gid;
    /**
     * Wrapped for synchronized access. In the shown code it changes only inside runOnUiThread,
     * where the adapter also reads it.
     */
    List<Place> places = Collections.synchronizedList(new ArrayList<Place>());
    BaseAdapter placesAdapter;
    MapView mapView;
    ListView placesList;
    LocationOverlay mapOverlay;

    /**
     * Holds the latest fix with its geocoded name. It is null until the first fix, and the adapter
     * disables rows while it is null.
     */
    Location location;
    LocationManager locationManager;
    LocationListener locationListener;

    protected CommonViews commonViews;
    protected String uid;
    protected String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        commonViews = new CommonViews(this);
        SharedPreferences sharedPreferences = Shared.getPreferences(this);
        // uid and token are null when no session was saved; token authorises every API call made
        // below.
        uid = sharedPreferences.getString("uid", null);
        token = sharedPreferences.getString("token", null);

        super.onCreate(savedInstanceState);

        // Find group id
        Intent intent = getIntent();
        Uri url = intent.getData();
        List<String> segments = url.getPathSegments();
        // Needs exactly two segments with "places" first, so /places/g1 gives gid g1. Anything
        // else alerts and stops setup.
        if (segments.size() != 2 || !segments.get(0).equals("places")) {
            commonViews.alert(R.string.dialog_badaccess, true);
            return;
        }

        this.gid = segments.get(1);

        Log.i(TAG, "PlacesActivity: gid=" + gid + " uid=" + uid);

        // Creating the view
        commonViews.setScreenView(R.layout.places);
        commonViews.setScreenTitle(R.string.selectplaces);
        commonViews.setBackButton();

        float actualPixelsPerDIP = getResources().getDisplayMetrics().density;

        mapView = new MapView(this, "YOUR_MAPS_API_KEY");
        // The map is 200 dp tall, so at density 1.5 it is (int)(200*1.5) = 300 pixels. Disabled
        // and unclickable, it only displays the marker.
        mapView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (200 * actualPixelsPerDIP)));
        mapView.setEnabled(false);
        mapView.setClickable(false);
        mapOverlay = new LocationOverlay();
        mapView.getOverlays().add(mapOverlay);

        placesAdapter = new PlacesListAdapter();
        // Older platform versions require the header before setAdapter. The header also shifts
        // list positions by one relative to adapter positions.
        placesList.addHeaderView(mapView);
        placesList.setAdapter(placesAdapter);

        // The places request runs synchronously here, before location updates begin.
        initPlaces();

        this.locationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(android.location.Location location) {
                setLocation(location);
            }
        };

        // The last cached network fix, if any, fills the map and enables the rows at once instead
        // of waiting for a fresh update.
        android.location.Location androidLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (androidLocation != null) {
            setLocation(androidLocation);
        }

        // A minimum time of 0 ms and distance of 0 m deliver every network fix to setLocation, and
        // each call geocodes again.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses any progress dialog still open when the screen leaves view.
        commonViews.endProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only when a bad path finished the screen before the updates were requested.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    protected void handleJSONException(JSONException ex, boolean finishAfterAlert) {
        commonViews.endProgress();
        ex.printStackTrace();
        // Rewrapped as an "invalid-response" APIException, which falls through to the
        // unexpected-error message.
        handleAPIException(new APIException("invalid-response", "Invalid response: " + ex.getMessage()), finishAfterAlert);
    }

    protected void handleAPIException(APIException ex, boolean finishAfterAlert) {
        commonViews.endProgress();
        String msg = ex.getError();
        if ("user-canceled".equals(msg)) {
            // no alerts
            return;
        }
        // An expired session always ends the screen once the dialog is acknowledged, whatever
        // finishAfterAlert says.
        if (msg.equals("invalid-token")) {
            commonViews.alert(R.string.dialog_sessionexpired, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            Log.e(TAG, "API Exception: " + ex);
            int errormsg = R.string.dialog_unexpectederror;
            // "bad-response" and "connection-failure" both show the connection-failure text; any
            // other code keeps the unexpected-error text.
            if ("bad-response".equals(msg)) {
                errormsg = R.string.dialog_connectionfailure;
            } else if ("connection-failure".equals(msg)) {
                errormsg = R.string.dialog_connectionfailure;
            }
            // finishAfterAlert chooses between a dialog that closes the screen and a toast that
            // leaves it open.
            if (finishAfterAlert) {
                commonViews.alert(errormsg, finishAfterAlert);
            } else {
                commonViews.toastAlert(errormsg);
            }
        }
    }

    void initPlaces() {
        try {
            commonViews.startProgress(R.string.dialog_readingplaces, true);

            // Expects {"list":{"elements":[{"location":{...}}]}}. Each location must carry
            // latitude, longitude, place, created_at and created_by, or the whole load fails with
            // an alert that finishes the screen.
            String url = "/g/" + gid + "/places";
            JSONObject response = APIHelper.requestGet(url, token);

            commonViews.endProgress();

            JSONObject list = response.getJSONObject("list");
            JSONArray elements = list.getJSONArray("elements");
            final ArrayList<Place> newPlaces = new ArrayList<Place>();
            for (int i = 0; i < elements.length(); i++) {
                JSONObject element = elements.getJSONObject(i);
                JSONObject rawloc = element.getJSONObject("location");
                Place p = new Place();
                p.latitude = rawloc.getDouble("latitude");
                p.longitude = rawloc.getDouble("longitude");
                p.place = rawloc.getString("place");
                p.createdAt = rawloc.getLong("created_at");
                p.createdBy = rawloc.getString("created_by");
                newPlaces.add(p);
            }

            // Sorts by place name with String.compareTo, which is case-sensitive, so "Zoo" sorts
            // before "apple".
            Collections.sort(newPlaces);

            // The shared list is changed and the adapter notified on the UI thread, as the adapter
            // requires. New places are appended to any already in the list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    places.addAll(newPlaces);
                    updatePlaces();
                }
            });

        } catch (APIException ex) {
            handleAPIException(ex, true);

        } catch (JSONException ex) {
            handleJSONException(ex, true);

        } finally {
            commonViews.endProgress();
        }
    }

    void setLocation(android.location.Location androidLocation) {
        Location location = new Location(androidLocation.getLatitude(), androidLocation.getLongitude());

        // GeoPoint takes integer microdegrees, so latitude 12.5 becomes 12500000; the cast
        // truncates toward zero.
        GeoPoint geoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
        MapController mapController = mapView.getController();

        // Replaces the one marker rather than adding another.
        mapOverlay.set(new OverlayItem(geoPoint, null, null));
        mapController.setCenter(geoPoint);
        mapController.setZoom(18);

        Geocoder geocoder = new Geocoder(this);
        try {
            // Requests at most one address and uses its first line as the place name. On
            // IOException or an empty result, the location keeps the name the two-argument
            // constructor gave it.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (addresses.size() >= 1) {
                Address address = addresses.get(0);
                String addressLine = address.getAddressLine(0);
                location.setPlaceName(addressLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The location is stored only after geocoding. The refresh then enables the rows and makes
        // row 0 read "add place".
        this.location = location;
        updatePlaces();
    }

    public void updatePlaces() {
        placesAdapter.notifyDataSetChanged();
    }

    protected class PlacesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Adds one row for the fixed first entry, so 3 places give 4 rows and position 2 maps
            // to places.get(1).
            return places.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) {
                // Marker value that placesListItemClicked recognises as the add-place row.
                return "here";
            }
            return places.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Gives the same answer for every position, so saved places can't be picked either
            // until a location is known.
            return location != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows always come from simple_list_item_1, whose root is a TextView, so the cast
                // below also holds for recycled views.
                convertView = ViewHelper.inflateLayout(PlacesActivity.this, android.R.layout.simple_list_item_1);
            }
            TextView placeNameTextView = (TextView) convertView;
            if (position == 0) {
                if (location != null) {
                    placeNameTextView.setText(R.string.addplace);
                } else {
                    placeNameTextView.setText(R.string.locationnotavailable);
                }
            } else {
                placeNameTextView.setText(places.get(position - 1).toString());
            }
            return convertView;
        }
    }

    public void placesListItemClicked(Object item) {
        // Null and any String other than "here" are ignored; any other object is treated as a
        // Place.
        if (item != null) {
            if (item instanceof String) {
                String itemString = (String) item;
                if (itemString.equals("here")) {
                    addPlace();
                }
            } else {
                Place place = (Place) item;
                returnPlace(place.place);
            }
        }
    }

    protected void addPlace() {
        View newPlaceNameDialog = LayoutInflater.from(this).inflate(
                R.layout.placesnewplace, (ViewGroup) findViewById(R.id.newPlaceNameDialog));
        final TextView newPlaceNameText = (TextView) newPlaceNameDialog.findViewById(R.id.newPlaceNameText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(newPlaceNameDialog);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the location field when OK is pressed, so a fix that arrived while the
                // dialog was open is the one used.
                addPlaceAs(newPlaceNameText.getText().toString(), location);
            }
        });
        // Has no action: the dialog closes and nothing is added.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    protected void addPlaceAs(String customPlaceName, Location location) {
        Location modifiedLocation = new Location(location.getLatitude(), location.getLongitude(), customPlaceName);
        // The new place reaches the server only in this encrypted form, as the "location" field.
        String encryptedLocation = APIHelper.encryptLocation(modifiedLocation);

        try {
            commonViews.startProgress(R.string.dialog_addingplace, true);

            String url = "/g/" + gid + "/places";
            APIHelper.requestPost(
                    url,
                    new String[] {
                            "location", encryptedLocation,
                    },
                    token);

            commonViews.endProgress();

        } catch (APIException ex) {
            // Shows a toast and keeps the screen open for another try; the place is returned only
            // when the post succeeds.
            handleAPIException(ex, false);
            return;

        } finally {
            commonViews.endProgress();
        }

        returnPlace(customPlaceName);
    }

    protected void returnPlace(String place) {
        Intent intent = new Intent();
        // The location extra is the field with its geocoded name, while place holds the chosen or
        // typed name; the two can differ.
        intent.putExtra("location", location);
        intent.putExtra("place", place);
        setResult(RESULT_OK, intent);
        finish();
    }


    protected class Place
        implements Comparable<Place>
    {
        double latitude, longitude;
        String place;
        String createdBy;
        long createdAt;

        /**
         * Orders places by name only, which is what the sort in initPlaces relies on.
         */
        @Override
        public int compareTo(Place place) {
            return this.place.compareTo(place.place);
        }

        @Override
        public String toString() {
            return place;
        }
    }

    protected class LocationOverlay
        extends ItemizedOverlay<OverlayItem>
    {
        private OverlayItem item = null;

        public LocationOverlay() {
            // boundCenter centres the drawable on the point it marks.
            super(boundCenter(getResources().getDrawable(android.R.drawable.presence_invisible)));
        }

        public void set(OverlayItem item) {
            this.item = item;
            // populate must follow every change so the overlay rereads size and createItem before
            // it next draws.
            populate();
        }

        /**
         * The index is ignored because there is at most one item.
         */
        protected OverlayItem createItem(int i) {
            return item;
        }

        public int size() {
            return (item != null) ? 1 : 0;
        }
    }

}
