/*
 * Tests viewFilesPage and fileInspectPage on logfiles written straight into the app's files
 * directory, with HoldingsServer run once for the class and its uploads kept in a temporary
 * directory the test reads back. Each logfile is a '!'-separated header of holding ID, data type,
 * version, timestamp and holding name, followed by comma-separated rows. Listing, opening,
 * uploading and its error messages, delete confirmation, and export after the storage permission
 * is granted are each driven through buttons and alert dialogs, with StandIn.waitFor where work
 * runs in the background.
 */
package com.i4m.plantVision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewFilesPageTest {
    /**
     * Two data rows after the header, while RIVER has one, so upload and export checks can tell
     * the files apart.
     */
    static final String NORTH = "H7!NDVI!1.0!Sat 12 Dec 2026 08:00:00 UTC (Coordinated Universal Time)!North paddock!1,2,0.61\n3,4,0.64\n";
    static final String RIVER = "H8!NDVI!1.0!Sat 12 Dec 2026 09:00:00 UTC (Coordinated Universal Time)!River flats!5,6,0.70\n";
    static StandIn server;
    static Path uploads;

    @BeforeClass
    public static void startServer() throws Exception {
        uploads = Files.createTempDirectory("uploads");
        server = new StandIn("stubs/HoldingsServer.java", "stubs/holdings-data.txt", uploads.toString(),
                "stubs/server.p12", "plantvision");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * The same internal files directory the activities reach through getFileStreamPath.
     */
    static File file(String name) {
        return RuntimeEnvironment.getApplication().getFileStreamPath(name);
    }

    /**
     * Writes logfile0 and logfile1, opens the page and waits until it reports the logfiles as
     * shown.
     */
    static viewFilesPage openWithLogfiles() throws Exception {
        Files.writeString(file("logfile0").toPath(), NORTH);
        Files.writeString(file("logfile1").toPath(), RIVER);
        viewFilesPage page = Robolectric.setupActivity(viewFilesPage.class);
        StandIn.waitFor(() -> page.showingLogfiles);
        return page;
    }

    /**
     * Message of the most recent alert dialog; before any dialog exists there is nothing to read,
     * which is why the upload test checks for null first.
     */
    static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Idling after the click runs whatever the button's handler posted to the main thread.
     */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listedLogfileOpensWithItsWholeText() throws Exception {
        Files.writeString(file("logfile0").toPath(), NORTH);
        Files.writeString(file("logfile1").toPath(), RIVER);
        ActivityController<viewFilesPage> opening = Robolectric.buildActivity(viewFilesPage.class).create();
        ListView list = opening.get().findViewById(R.id.logfilesListView);
        Thread.sleep(500);
        // the files are read in the background, but the rows that the list shows change only on the
        // main thread, which hasn't run since
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Finishing the lifecycle lets the pending update reach the list.
        viewFilesPage page = opening.start().postCreate(null).resume().visible().get();
        StandIn.waitFor(() -> page.showingLogfiles);
        // Row text is the holding name, spaces, then the timestamp; order isn't asserted, so the
        // River flats row is found by its text.
        List<String> rows = new ArrayList<>(page.listItems);
        assertEquals(2, rows.size());
        assertTrue(rows.contains("River flats     Sat 12 Dec 2026 09:00:00 UTC (Coordinated Universal Time)"));

        int river = rows.indexOf("River flats     Sat 12 Dec 2026 09:00:00 UTC (Coordinated Universal Time)");
        list.performItemClick(list.getAdapter().getView(river, null, list), river, river);
        // Tapping a row stores its file name as activeLogfileName and starts fileInspectPage,
        // which shows the file's whole text and closes on its back button.
        StandIn.waitFor(() -> "logfile1".equals(prefs().getString("activeLogfileName", "")));
        fileInspectPage inspect = Robolectric.buildActivity(fileInspectPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals(RIVER, ((TextView) inspect.findViewById(R.id.logfileContentsTextView)).getText().toString());
        inspect.findViewById(R.id.backButton4).performClick();
        assertTrue(inspect.isFinishing());

        // A name with no file behind it shows the error string instead.
        prefs().edit().putString("activeLogfileName", "logfile9").commit();
        fileInspectPage missing = Robolectric.setupActivity(fileInspectPage.class);
        assertEquals(missing.getString(R.string.fileInspectErrorMessage),
                ((TextView) missing.findViewById(R.id.logfileContentsTextView)).getText().toString());
    }

    @Test
    public void uploadSendsEveryLogfileToTheServer() throws Exception {
        prefs().edit().putString("user", "grower").putString("pass", "secret").commit();
        viewFilesPage page = openWithLogfiles();
        page.findViewById(R.id.upButton).performClick();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && latestAlert().equals("Successfully uploaded files"));

        // Each uploaded file's name starts with the two-character holding ID, which keys the map;
        // contents are parsed as JSON.
        Map<String, JSONObject> stored = new HashMap<>();
        try (Stream<Path> files = Files.list(uploads)) {
            for (Path upload : (Iterable<Path>) files::iterator) {
                stored.put(upload.getFileName().toString().substring(0, 2), new JSONObject(Files.readString(upload)));
            }
        }
        assertEquals(Set.of("H7", "H8"), stored.keySet());
        JSONObject river = stored.get("H8");
        // The header fields map to dataType, version and timestamp, and each CSV row becomes an
        // array of strings in data.
        assertEquals("NDVI 1.0 Sat 12 Dec 2026 09:00:00 UTC (Coordinated Universal Time) [[\"5\",\"6\",\"0.70\"]]",
                river.get("dataType") + " " + river.get("version") + " " + river.get("timestamp") + " " + river.get("data"));
    }

    @Test
    public void uploadSaysWhatIsMissingOrWrong() throws Exception {
        // Checks come in order: missing user details, then no logfiles, then a logfile too short
        // to parse, each asserted right after the click; only well-formed files with a wrong
        // password bring the last message, which has to be awaited.
        viewFilesPage empty = Robolectric.setupActivity(viewFilesPage.class);
        empty.findViewById(R.id.upButton).performClick();
        assertEquals("Please enter a username and password", latestAlert());

        prefs().edit().putString("user", "grower").putString("pass", "wrong").commit();
        empty.findViewById(R.id.upButton).performClick();
        assertEquals("There are no files to upload", latestAlert());

        // A header with only three fields and no rows.
        Files.writeString(file("logfile0").toPath(), "H7!NDVI!1.0");
        empty.findViewById(R.id.upButton).performClick();
        assertEquals("Failed to upload", latestAlert());
        // The page's upload dialog is no longer showing after the failure.
        assertFalse(empty.alertDialogUpload.isShowing());

        viewFilesPage page = openWithLogfiles();
        page.findViewById(R.id.upButton).performClick();
        StandIn.waitFor(() -> latestAlert().equals("Username or password is incorrect"));
    }

    @Test
    public void deleteRemovesOnlyLogfilesWhenConfirmed() throws Exception {
        // A holdings file and a counter of 2 check that delete touches only logfiles and resets
        // the counter.
        Files.writeString(file("holdingsfile").toPath(), "[]");
        prefs().edit().putInt("fileNumber", 2).commit();
        viewFilesPage page = openWithLogfiles();
        page.findViewById(R.id.delButton).performClick();
        // Cancelling keeps both logfiles; confirming removes them and empties the list.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(file("logfile0").exists() && file("logfile1").exists());

        page.findViewById(R.id.delButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(file("logfile0").exists() || file("logfile1").exists());
        assertTrue(file("holdingsfile").exists());
        assertEquals(0, prefs().getInt("fileNumber", -1));
        StandIn.waitFor(() -> page.listItems.isEmpty());
    }

    @Test
    public void exportCopiesLogfilesToDownloadsOnceWritingIsAllowed() throws Exception {
        // External storage is marked mounted and the public Downloads directory created so the
        // export has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        viewFilesPage page = openWithLogfiles();
        page.findViewById(R.id.exportButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Without the permission the export only requests it, with request code 1, and copies
        // nothing.
        assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
        assertEquals(0, downloads.list().length);

        // Granting the permission and calling the result callback directly replaces the system's
        // permission dialog; the copies then appear, each named NDVI with digits and .txt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Files were successfully exported", latestAlert());
        List<String> exported = new ArrayList<>();
        for (File copy : downloads.listFiles()) {
            assertTrue(copy.getName().matches("NDVI\\d+\\.txt"));
            exported.add(Files.readString(copy.toPath()));
        }
        // Sorting puts NORTH before RIVER, since H7 sorts before H8.
        exported.sort(null);
        assertEquals(List.of(NORTH, RIVER), exported);
    }
}
