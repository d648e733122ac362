/*
 * Checks holdingPage against HoldingsServer, which StandIn runs as a separate process for the
 * whole class with a holdings data file and a fresh temporary upload directory. Each test stores
 * user details with commit() before opening the page, clicks download, then polls with
 * StandIn.waitFor, which also runs the main looper so background results reach the list. The
 * server's printed lines show whether a request got through, so tests compare their count before
 * and after. Tapping a holding is followed through to the main screen.
 */
package com.i4m.plantVision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoldingPageTest {
    static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn("stubs/HoldingsServer.java", "stubs/holdings-data.txt",
                Files.createTempDirectory("uploads").toString(), "stubs/server.p12", "plantvision");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /**
     * Reads rows from the adapter rather than from child views, so no layout pass is needed; each
     * item must be a String.
     */
    static List<String> rows(holdingPage page) {
        ListView list = page.findViewById(R.id.holdingListView);
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            rows.add((String) list.getAdapter().getItem(row));
        }
        return rows;
    }

    /**
     * Returns as soon as the click is made; the download runs in the background, so callers must
     * wait for its effect.
     */
    static holdingPage downloadAs(String user, String pass) {
        prefs().edit().putString("user", user).putString("pass", pass).commit();
        holdingPage page = Robolectric.setupActivity(holdingPage.class);
        page.findViewById(R.id.downloadButton).performClick();
        return page;
    }

    @Test
    public void downloadListsTheUsersHoldings() throws Exception {
        holdingPage page = downloadAs("grower", "secret");
        ListView list = page.findViewById(R.id.holdingListView);
        // Waits up to 20 seconds of real time for the saved file without running the main looper,
        // then half a second more, so the list is checked while its update is still pending.
        for (int tenth = 0; tenth < 200 && !page.getFileStreamPath("holdingsfile").exists(); tenth++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        // the saved file is parsed in the background, but the rows that the list shows change only
        // on the main thread, which hasn't run since
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Each row is the holding ID, spaces, then its name; waitFor runs the looper until the
        // posted update lands.
        StandIn.waitFor(() -> rows(page).equals(List.of("H7        North paddock", "H8        River flats")));
        assertTrue(Files.readString(page.getFileStreamPath("holdingsfile").toPath()).contains("\"holdingID\":\"H8\""));
    }

    @Test
    public void downloadWithoutOrWithWrongUserDetailsSaysSo() throws Exception {
        int before = server.lines.size();
        holdingPage page = downloadAs("", "");
        // With blank details the page answers with a message row and the server prints nothing,
        // even after half a second.
        StandIn.waitFor(() -> rows(page).equals(List.of("Please enter User details")));
        Thread.sleep(500);
        assertEquals(before, server.lines.size());

        holdingPage wrong = downloadAs("grower", "wrong");
        // A refused login gives an empty download: only the first row is checked, and no holdings
        // file is saved.
        StandIn.waitFor(() -> !rows(wrong).isEmpty() && rows(wrong).get(0).equals("The download is empty"));
        assertFalse(wrong.getFileStreamPath("holdingsfile").exists());
    }

    @Test
    public void tappedHoldingBecomesTheActiveOne() throws Exception {
        // A free port with nothing listening, so the main screen opened later finds no controller.
        prefs().edit().putString("controllerUrl", "http://127.0.0.1:" + StandIn.freePort()).commit();
        holdingPage page = downloadAs("grower", "secret");
        StandIn.waitFor(() -> page.showingHoldings && rows(page).size() == 2);
        ListView list = page.findViewById(R.id.holdingListView);
        // getView builds the row view for position 1, the second holding, which the click needs.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        StandIn.waitFor(() -> "H8".equals(prefs().getString("activeHoldingID", "")));
        assertEquals("River flats", prefs().getString("activeHoldingName", ""));

        page.findViewById(R.id.backButton).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("River flats", ((TextView) main.findViewById(R.id.holdingNameTextView)).getText().toString());

        // Reopening the page shows the holdings again with no new server output, so they come from
        // the saved file.
        int before = server.lines.size();
        holdingPage again = Robolectric.setupActivity(holdingPage.class);
        StandIn.waitFor(() -> rows(again).equals(List.of("H7        North paddock", "H8        River flats")));
        assertEquals(before, server.lines.size());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void userButtonSavesUserDetails() {
        holdingPage page = Robolectric.setupActivity(holdingPage.class);
        page.findViewById(R.id.userButton).performClick();
        // The user button starts userPage, which is built from the recorded intent, filled in,
        // saved, and must finish itself.
        userPage user = Robolectric.buildActivity(userPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ((EditText) user.findViewById(R.id.usernameEditText)).setText("grower");
        ((EditText) user.findViewById(R.id.passwordEditText)).setText("secret");
        user.findViewById(R.id.saveButton).performClick();
        assertEquals("grower", prefs().getString("user", ""));
        assertEquals("secret", prefs().getString("pass", ""));
        assertTrue(user.isFinishing());
    }
}
