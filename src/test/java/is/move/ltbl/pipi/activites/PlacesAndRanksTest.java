/*
 * Exercises the places picker and the stopwatch ranking screen against a stub server and
 * Robolectric's location and list shadows. The places tests save places to a room, give the
 * location manager a last known fix, open the screen by its path, read rows straight from the
 * adapter, and then check both the pick's result intent and what the server stored. Another test
 * checks that location updates registered while the screen is up are removed once it is torn down.
 * The ranking test posts stopwatch totals at chosen times, works out each period's expected rows
 * itself and compares them with each tab.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.models.Location;
import is.move.ltbl.pipi.network.APIHelper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlacesAndRanksTest {
    StubServer server;
    String[] alice;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.noContacts();
        // Only element 1 of this array, the token, is used here.
        alice = TestSupport.signIn(server, "alice", "Alice");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the places screen by its path and waits for the saved places to be listed. */
    static PlacesActivity_ openPlaces(String gid, int rows) throws InterruptedException {
        PlacesActivity_ places = Robolectric.buildActivity(PlacesActivity_.class, TestSupport.pathIntent("places/" + gid)).setup().get();
        ListView list = (ListView) places.findViewById(R.id.placesList);
        // Rows load asynchronously; callers pass the full row count, which includes rows the
        // screen adds beyond the saved places, as 4 for two saved places.
        waitFor(() -> list.getAdapter().getCount() == rows);
        return places;
    }

    static String rowText(ListView list, int position) {
        // Rendering through the adapter with no recycled view works even when the row is not laid
        // out; each row here is expected to be a bare TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void placesListsTheRoomsSavedPlacesAddsTheCurrentOneAndReturnsThePick() throws Exception {
        String gid = APIHelper.createRoom(null, new String[] { "name", "Trip", "image", "1", "perm", "manage" }, alice[1]).getId();
        APIHelper.requestPost("/g/" + gid + "/places", new String[] { "location", APIHelper.encryptLocation(new Location(1, 2, "Zoo")) }, alice[1]);
        APIHelper.requestPost("/g/" + gid + "/places", new String[] { "location", APIHelper.encryptLocation(new Location(3, 4, "Cafe")) }, alice[1]);
        android.location.Location here = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(64.1466);
        here.setLongitude(-21.9426);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The last known network fix is what the screen takes as the current location; its
        // coordinates are checked in the result and on the server.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        PlacesActivity_ places = openPlaces(gid, 4);
        ListView list = (ListView) places.findViewById(R.id.placesList);
        // Row 1 is the add-place row and saved places follow from row 2, Cafe before Zoo, which
        // matches name order rather than posting order.
        assertEquals(places.getString(R.string.addplace), rowText(list, 1));
        assertEquals("Cafe", rowText(list, 2));
        assertEquals("Zoo", rowText(list, 3));

        list.performItemClick(null, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.newPlaceNameText)).setText("Home");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving posts the place and then finishes with it as the result, so the test waits for
        // finishing before reading the intent.
        waitFor(() -> places.isFinishing());
        Intent result = shadowOf(places).getResultIntent();
        assertEquals("Home", result.getStringExtra("place"));
        assertEquals(64.1466, ((Location) result.getSerializableExtra("location")).getLatitude(), 1e-9);
        JSONArray saved = APIHelper.requestGet("/g/" + gid + "/places", alice[1]).getJSONObject("list").getJSONArray("elements");
        // The new place is the third element on the server, after the two posted above, and
        // carries the last known longitude.
        JSONObject home = saved.getJSONObject(2).getJSONObject("location");
        assertEquals("Home", home.getString("place"));
        assertEquals(-21.9426, home.getDouble("longitude"), 1e-9);

        // Reopening shows 5 rows, with Home placed between Cafe and Zoo.
        PlacesActivity_ again = openPlaces(gid, 5);
        ListView list2 = (ListView) again.findViewById(R.id.placesList);
        assertEquals("Home", rowText(list2, 3));
        list2.performItemClick(null, 2, 0);
        // Picking a saved row returns without a wait, and the returned location carries the last
        // known longitude -21.9426.
        assertEquals("Cafe", shadowOf(again).getResultIntent().getStringExtra("place"));
        assertEquals(-21.9426, ((Location) shadowOf(again).getResultIntent().getSerializableExtra("location")).getLongitude(), 1e-9);
    }

    @Test
    public void leavingThePlacesScreenStopsItsLocationUpdates() throws Exception {
        String gid = APIHelper.createRoom(null, new String[] { "name", "Trip", "image", "1", "perm", "manage" }, alice[1]).getId();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<PlacesActivity_> places = Robolectric.buildActivity(PlacesActivity_.class, TestSupport.pathIntent("places/" + gid)).setup();
        // Setting the screen up registers exactly one location listener.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        places.get().findViewById(R.id.actionbarUpButton).performClick();
        assertTrue(places.get().isFinishing());
        // finish only marks the activity; the controller must drive pause, stop and destroy before
        // the listener removal can be observed.
        places.pause().stop().destroy();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void eachRankTabListsTheUsersByTheirStopwatchTimeInItsPeriod() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        // Local-time period starts indexed 0 daily, 1 weekly from Monday, 2 monthly; the loop uses
        // the same index for the tab button and the pager position.
        long[] starts = { today.atStartOfDay(zone).toInstant().toEpochMilli(),
                today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant().toEpochMilli(),
                today.withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli() };
        String[] bob = TestSupport.session(server, "bob", "Bob"), cy = TestSupport.session(server, "cy", "Cy"), dee = TestSupport.session(server, "dee", "Dee");
        // who, when, seconds: today, this week's start, this month's start, and before this month
        Object[][] times = { { "Alice", alice[1], System.currentTimeMillis(), 60 }, { "Bob", bob[1], System.currentTimeMillis(), 30 },
                { "Bob", bob[1], starts[1], 600 }, { "Cy", cy[1], starts[2], 900 }, { "Dee", dee[1], starts[2] - DateUtils.DAY_IN_MILLIS, 3000 } };
        for (Object[] t : times) {
            // Totals go up in milliseconds, so 60 seconds is sent as "60000", with "at" in epoch
            // milliseconds.
            APIHelper.requestPost("/stopwatch", new String[] { "total", String.valueOf((Integer) t[3] * 1000L), "at", String.valueOf(t[2]) }, (String) t[1]);
        }

        StopWatchRankListActivity screen = Robolectric.buildActivity(StopWatchRankListActivity.class).setup().visible().get();
        int[] buttons = { R.id.rankDailyButton, R.id.rankWeeklyButton, R.id.rankMonthlyButton };
        for (int period = 2; period >= 0; period--) {
            Map<String, Integer> seconds = new HashMap<String, Integer>();
            for (Object[] t : times) {
                // An entry counts for a period when its time is at or after that period's start,
                // so the expected rows stay right whether the week began before or after the
                // month.
                if ((Long) t[2] >= starts[period]) seconds.merge((String) t[0], (Integer) t[3], Integer::sum);
            }
            List<String> expected = new ArrayList<String>();
            // Users are ranked by total seconds, highest first; each row is rank, name, whole
            // minutes, two-digit seconds and "00". On a day that is neither a Monday nor the 1st,
            // the daily tab holds only the 60 s and 30 s entries, giving "1 Alice 1 00 00" and "2
            // Bob 0 30 00".
            seconds.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> expected.add(
                    (expected.size() + 1) + " " + e.getKey() + " " + e.getValue() / 60 + " " + String.format("%02d", e.getValue() % 60) + " 00"));

            screen.findViewById(buttons[period]).performClick();
            // Pager fragments are found by the tag FragmentPagerAdapter gives them:
            // "android:switcher:", the pager id and the position.
            ListView list = (ListView) screen.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + period).getView().findViewById(R.id.rankList);
            waitFor(() -> list.getAdapter().getCount() == expected.size());
            List<String> shown = new ArrayList<String>();
            for (int i = 0; i < expected.size(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                shown.add(((TextView) row.findViewById(R.id.rankLabel)).getText() + " " + ((TextView) row.findViewById(R.id.rankNameLabel)).getText()
                        + " " + ((TextView) row.findViewById(R.id.rankTotalText)).getText());
            }
            assertEquals(expected, shown);
        }
    }
}
