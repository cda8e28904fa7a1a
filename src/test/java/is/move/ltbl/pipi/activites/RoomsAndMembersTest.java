package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RoomsAndMembersTest {
    StubServer server;
    String[] me;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        me = TestSupport.session(server, "me", "Me");
        Shared.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("uid", me[0]).putString("token", me[1])
                .putString("loginType", "roomie").putBoolean("hadCreateHelperActivity", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    String room(String name, String... uids) throws Exception {
        List<String> kv = new ArrayList<>(List.of("name", name, "image", "2", "perm", "manage"));
        for (String uid : uids) {
            kv.add("uids[]");
            kv.add(uid);
        }
        return APIHelper.createRoom(null, kv.toArray(new String[0]), me[1]).getId();
    }

    static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i) instanceof User ? ((User) adapter.getItem(i)).getName() : "-");
        }
        return names;
    }

    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void selectMembersPagesAllRoomiesAndReturnsThePicks() throws Exception {
        String ann = TestSupport.session(server, "ann", "Ann")[0];
        TestSupport.session(server, "bob", "Bob");
        room("Trip", ann);
        List<String> all = new ArrayList<>(List.of("Ann", "Bob"));
        for (int i = 0; i < 45; i++) {
            all.add("User" + i);
            TestSupport.session(server, "user" + i, "User" + i);
        }

        Activity select = Robolectric.buildActivity(SelectMemberActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.memberList);
        waitFor(() -> list.getCount() == 2 + 1 + 40);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(2 + 1 + 40, list.getCount());
        scrollTo(list, list.getCount() - 1);
        waitFor(() -> list.getCount() == 2 + 1 + all.size());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        List<String> expected = new ArrayList<>(List.of("-", "Ann", "-"));
        expected.addAll(all);
        assertEquals(expected, names(list.getAdapter()));

        scrollTo(list, 0);
        assertEquals("My roomies", ((TextView) row(list, 0)).getText().toString());
        assertEquals("All roomies", ((TextView) row(list, 2)).getText().toString());
        list.performItemClick(row(list, 1), 1, 1);
        list.performItemClick(row(list, 4), 4, 4);
        ViewGroup strip = (ViewGroup) ((ViewGroup) select.findViewById(R.id.selectedMemberList)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.memberCheckbox)).isChecked());

        strip.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, strip.getChildCount());
        assertFalse(((CheckBox) row(list, 1).findViewById(R.id.memberCheckbox)).isChecked());
        select.findViewById(R.id.selectDoneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        ArrayList<User> picked = shadowOf(select).getResultIntent().getParcelableArrayListExtra("roomies");
        assertEquals(1, picked.size());
        assertEquals("Bob", picked.get(0).getName());
        assertTrue(select.isFinishing());
    }
}
