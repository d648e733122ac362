/*
 * Runs ControllerStandIn on a free port with the CSV rows file, once for the whole class, and
 * points the app's controllerUrl at it before each test. The controller keeps its run state and
 * its printed command lines across tests, so a test that checks commands counts lines from a
 * snapshot it took first. MainActivity polls and logs in the background, so assertions go through
 * StandIn.waitFor or explicit looper idling. Icons and button images are compared by the resource
 * id each drawable was created from.
 */
package com.i4m.plantVision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static StandIn controller;
    static String controllerUrl;

    @BeforeClass
    public static void startController() throws Exception {
        // The port is picked here so the URL is known before the controller process binds it.
        int port = StandIn.freePort();
        controller = new StandIn("stubs/ControllerStandIn.java", "" + port, "stubs/controller-rows.csv");
        controllerUrl = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopController() throws Exception {
        controller.close();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    static int shown(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static int startImage(MainActivity activity) {
        return shadowOf(((Button) activity.findViewById(R.id.startButton)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * Gives an empty string for a file not yet made, so predicates can poll before logging starts;
     * IO errors become unchecked because a BooleanSupplier can't throw checked ones.
     */
    static String read(File file) {
        try {
            return file.exists() ? Files.readString(file.toPath()) : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void pointAtController() {
        prefs().edit().putString("controllerUrl", controllerUrl).commit();
    }

    /**
     * commit() makes the holding visible to onCreate and to the click; the method returns without
     * waiting for logging to begin.
     */
    MainActivity startLoggingAt(String holdingID, String holdingName) throws Exception {
        prefs().edit().putString("activeHoldingID", holdingID).putString("activeHoldingName", holdingName).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.startButton).performClick();
        return activity;
    }

    @Test
    public void statusIconsTurnToTickWhenControllerAnswers() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ImageView connection = activity.findViewById(R.id.connectionStatus);
        ImageView gps = activity.findViewById(R.id.gpsStatus);
        StandIn.waitFor(() -> shown(connection) == R.drawable.tick && shown(gps) == R.drawable.tick);
    }

    @Test
    public void statusIconsStayCrossWithNothingListening() throws Exception {
        // Nothing listens on this port; three rounds of one looper second plus 300 ms of real time
        // leave the page time for three failed polls.
        prefs().edit().putString("controllerUrl", "http://127.0.0.1:" + StandIn.freePort()).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int poll = 0; poll < 3; poll++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
        }
        assertEquals(R.drawable.cross, shown(activity.findViewById(R.id.connectionStatus)));
        assertEquals(R.drawable.cross, shown(activity.findViewById(R.id.gpsStatus)));
    }

    @Test
    public void recreatedScreenPollsOnceASecond() throws Exception {
        // recreate() destroys the first instance and makes a new one; exactly three
        // checkConnection lines in three looper seconds show polling runs once a second, not
        // doubled by the destroyed instance, and the half-second sleeps let requests in flight
        // finish on both sides of the count.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        Thread.sleep(500);
        int before = controller.lines.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        assertEquals(List.of("checkConnection", "checkConnection", "checkConnection"),
                controller.lines.subList(before, controller.lines.size()));
    }

    @Test
    public void startLoggingWritesHeaderAndControllerRows() throws Exception {
        // The expected log is a '!'-separated header of holding ID, NDVI, 1.0, a timestamp and the
        // holding name, followed by the first three CSV rows in order; [^!]+ accepts any
        // timestamp.
        List<String> rows = Files.readAllLines(Path.of("stubs/controller-rows.csv"));
        String firstRows = rows.get(0) + "\n" + rows.get(1) + "\n" + rows.get(2) + "\n";
        // the holding is chosen on holdingPage, for which this main screen finishes
        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.holdingButton).performClick();
        int before = controller.lines.size();
        MainActivity activity = startLoggingAt("H7", "North paddock");
        File logfile = activity.getFileStreamPath("logfile0");
        // Done when the third row is in logfile0 and the start button shows the recording image.
        StandIn.waitFor(() -> read(logfile).contains(rows.get(2)) && startImage(activity) == R.drawable.recording_green_resized);

        assertTrue(read(logfile), Pattern.compile("H7!NDVI!1\\.0![^!]+!North paddock!" + Pattern.quote(firstRows) + ".*",
                Pattern.DOTALL).matcher(read(logfile)).matches());
        // The file counter reads 1 after the first logfile has been written.
        assertEquals(1, prefs().getInt("fileNumber", 0));
        List<String> received = controller.lines.subList(before, controller.lines.size());
        // Data must be requested after the controller was told to start logging.
        assertTrue(received.toString(), received.contains("startLogging")
                && received.indexOf("startLogging") < received.lastIndexOf("requestData"));
    }

    @Test
    public void startWithoutHoldingAsksForOne() throws Exception {
        // No holding chosen: an alert asks for one and no logfile is created.
        MainActivity activity = startLoggingAt("", "");
        assertEquals("Please select a holding before logging",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.getFileStreamPath("logfile0").exists());
    }

    @Test
    public void stopLoggingTellsControllerAndFreesButtons() throws Exception {
        MainActivity activity = startLoggingAt("H7", "North paddock");
        // While logging, choosing another holding is disabled; after stop the controller's last
        // command is stopLogging, both buttons are enabled again and the start image returns.
        assertFalse(activity.findViewById(R.id.holdingButton).isEnabled());
        StandIn.waitFor(() -> startImage(activity) == R.drawable.recording_green_resized);
        activity.findViewById(R.id.stopButton).performClick();
        StandIn.waitFor(() -> controller.lines.get(controller.lines.size() - 1).equals("stopLogging"));
        assertTrue(activity.findViewById(R.id.holdingButton).isEnabled());
        assertTrue(activity.findViewById(R.id.viewFilesButton).isEnabled());
        assertEquals(R.drawable.start_resized, startImage(activity));
    }

    @Test
    public void configureOpensControllerPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.configureButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The configure button starts controllerWebpage, which must load the same controllerUrl
        // the test stored.
        controllerWebpage page = Robolectric.buildActivity(controllerWebpage.class, next).setup().get();
        assertEquals(controllerUrl, shadowOf((WebView) page.findViewById(R.id.controllerWebView)).getLastLoadedUrl());
    }
}
