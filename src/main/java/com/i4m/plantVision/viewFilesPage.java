/*
 * Shows the log files kept in the app's internal files folder as a list and lets the user open
 * one, delete them all, copy them to the public Downloads folder, or upload them to a server one
 * at a time. A background task reads each file's label into listItems, the list backing the
 * adapter, and its name into logfileNames, which both the row-click handler and the upload chain
 * use. Uploading is a loop spread across callbacks: checkFiles gathers the names, getFileContents
 * turns the file at logfileNamesPointer into JSON, getToken fetches an OAuth token, and getPayload
 * posts the data. On success, getPayload moves the pointer forward and calls getFileContents
 * again, until the pointer passes the last name.
 */
package com.i4m.plantVision;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Files whose names contain "logfile" are read as text split on "!": field 0 is the holding id, 1
 * the data type, 2 the version, 3 the timestamp, 4 the list label, and field 5, if present, holds
 * newline-separated rows of comma-separated values.
 */
public class viewFilesPage extends AppCompatActivity {

    /**
     * Backing list of the ArrayAdapter; it is changed in place and followed by
     * notifyDataSetChanged, so the adapter keeps pointing at this same list object.
     */
    List<String> listItems = new ArrayList<>();
    /**
     * Names in the same order as the rows of listItems, so a row position maps to a file;
     * checkFiles refills it for the upload.
     */
    List<String> logfileNames = new ArrayList<>();
    /**
     * Index into logfileNames of the file currently being uploaded; reset to 0 by checkFiles and
     * advanced only after the server accepts a file.
     */
    int logfileNamesPointer = 0;

    /**
     * True only after a full read of the folder succeeds; while the list shows the placeholder or
     * an error row, a row click does nothing.
     */
    boolean showingLogfiles = false;

    ArrayAdapter<String> adapter;

    /**
     * Progress dialog shared by every step of the upload chain; each failure path dismisses it and
     * the last step of the loop does too.
     */
    AlertDialog alertDialogUpload;
    AlertDialog.Builder builderUpload;

    /**
     * Wires the back, upload, delete and export buttons, then builds the list and starts the first
     * background read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_files_page);

        Button backButton = findViewById(R.id.backButton3);
        backButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });

        // Not cancelable, so the user cannot dismiss the progress dialog while the chained network
        // calls are still running.
        builderUpload = new AlertDialog.Builder(this);
        builderUpload.setCancelable(false);
        alertDialogUpload = builderUpload.create();

        Button uploadButton = findViewById(R.id.upButton);
        uploadButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                Log.d("","Upload button pressed");

                // Credentials are read fresh on every press and kept in savedUser and savedPass,
                // which getPayload later sends to the server.
                SharedPreferences sharedPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
                savedUser = sharedPrefs.getString("user", "");
                savedPass = sharedPrefs.getString("pass", "");

                Log.d("console", "retrieved user " + savedUser);

                // An empty string is what getString returns when no value is stored, so a missing
                // user or password stops the upload before any file is read.
                if ((savedUser.equals("")) || (savedPass.equals(""))) {
                    alertMessage("Please enter a username and password");
                }
                else {
                    checkFiles();
                }
            }
        });

        Button deleteButton = findViewById(R.id.delButton);
        deleteButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                Log.d("","Delete button pressed");

                AlertDialog.Builder builder = new AlertDialog.Builder(viewFilesPage.this);
                builder.setMessage("Delete log files from this device?");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // The question dialog is closed before the deletion starts, so the
                                // "Deleting files..." dialog shown next is not stacked on top of
                                // it.
                                confirmDelete();
                            }
                        });

                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        Button exportButton = findViewById(R.id.exportButton);
        exportButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                AlertDialog.Builder builder = new AlertDialog.Builder(viewFilesPage.this);
                builder.setMessage("Copy log files to this devices downloads folder?");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Export goes storage check, then permission check, then copy;
                                // each step calls the next one only when its condition holds.
                                externalAvailability();
                            }
                        });

                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        // initListView creates the adapter that readLogfiles notifies when it finishes, so it has
        // to run first.
        initListView();
        new readLogfiles().execute();
    }

    //deletes log files after the user confirms
    public void confirmDelete() {

        // The progress dialog is closed at the end of the try block; if an exception is thrown,
        // the catch only logs it and the dialog stays open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Deleting files...");
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

        try{

            String path = getFilesDir().getAbsolutePath();
            File f = new File(path);               //the app's internal files folder
            File file[] = f.listFiles();                                //get a list of all the files within the folder

            for (int i=0; i < file.length; i++)
            {
                // This is a substring match, so any file whose name contains "logfile" anywhere is
                // deleted, and every other file in the folder is kept.
                if (file[i].getName().contains("logfile")){
                    Log.d("console", "Deleting file: " + file[i].getName());
                    file[i].delete();
                }
            }

            // The stored "fileNumber" counter goes back to 0 once the log files are gone.
            SharedPreferences sharedPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("fileNumber", 0);
            editor.apply();

            alert.dismiss();
            alertMessage("Files were deleted");
            // The list is read again so it shows the now-empty folder.
            new readLogfiles().execute();   //refresh listview with data

        } catch (Exception e) {
            Log.d("console", "error @confirmDelete");
            e.printStackTrace();
        }
    }


    //checks external storage availability after the user confirms export
    public void externalAvailability(){
        // Only the MEDIA_MOUNTED state counts as writable; read-only or missing media ends with an
        // alert.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Log.d("console","external storage available");
            externalPermission();
        }
        else {
            Log.d("console","external storage NOT available");
            alertMessage("External storage not available");
        }
    }

    //check permission and if not granted request it
    public void externalPermission(){
        // Runtime permission checks apply from API 23. Below that, write access comes from the
        // manifest, so the copy runs straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d("console","External write permission is granted");
                confirmExport();
            } else {
                Log.d("console","External write permission is NOT granted");
                // The result comes back asynchronously through onRequestPermissionsResult, which
                // starts the copy if the user grants it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
        else {
            confirmExport();
        }
    }

    //results of the permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
        // Only the first result is checked, and the request code is not; a denial or an empty
        // result leaves the export undone without an alert.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //resume tasks needing this permission
            Log.d("console", "Permission: "+permissions[0]+ "was "+grantResults[0]);
            confirmExport();
        }
    }

    //copy files to external storage
    public void confirmExport(){

        // The same dialog is dismissed on both the success path and the failure path.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Exporting files...");
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

        InputStream in = null;
        OutputStream out = null;

        try{

            String path = getFilesDir().getAbsolutePath();
            File f = new File(path);               //the app's internal files folder
            File file[] = f.listFiles();                                //get a list of all the files within the folder

            for (int i=0; i < file.length; i++)
            {
                if (file[i].getName().contains("logfile")){

                    // The number in the copy's name is the file's index in the whole folder
                    // listing, not a count of log files. For a listing [a, logfile1, b, logfile2]
                    // the copies are NDVI1.txt and NDVI3.txt. A FileOutputStream replaces any
                    // existing Downloads file with the same name.
                    File newLogFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "NDVI"+i+".txt");

                    in = new FileInputStream(file[i]);
                    // The nested finally blocks close the output and input streams even when the
                    // copy throws; the exception then reaches the outer catch and reports a failed
                    // export.
                    try {
                        out = new FileOutputStream(newLogFile);

                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            // read returns -1 at end of file, so the loop copies 1024-byte chunks
                            // and writes only the len bytes filled each time.
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        }
                        finally {
                            out.close();
                        }
                    }
                    finally {
                        in.close();
                    }

                    Log.d("console", "Exporting file: " + file[i].getName());
                }
            }

            alert.dismiss();
            alertMessage("Files were successfully exported");

        } catch (Exception e) {
            alert.dismiss();
            alertMessage("File export failed");
            Log.d("console", "error @confirmExport");
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds logfileNames from the folder before uploading, which also overwrites the names the
     * list view set.
     */
    public void checkFiles(){
        try{
            String path = getFilesDir().getAbsolutePath();
            File f = new File(path);
            File file[] = f.listFiles();

            logfileNames.clear();

            int fileCounter = 0;

            for (int i=0; i < file.length; i++){
                if (file[i].getName().contains("logfile")) {
                    fileCounter++;
                    logfileNames.add(file[i].getName());
                }
            }

            // The chain starts at the first name; each later file is started from getPayload after
            // the one before it succeeds.
            if (fileCounter > 0){
                logfileNamesPointer = 0;
                getFileContents();
            }
            else{
                alertMessage("There are no files to upload");
            }
        }
        catch (Exception e){
            Log.d("console", "error @checkFiles");
            e.printStackTrace();
        }
    }

    /**
     * Called once for each file: it either starts the upload of the file at the pointer or, when
     * the pointer equals the size, reports that everything is done.
     */
    public void getFileContents(){
        try{
            if (logfileNamesPointer < logfileNames.size()){

                alertDialogUpload.setMessage("Uploading file " + (logfileNamesPointer + 1) + " of " + logfileNames.size());
                alertDialogUpload.show();

                FileInputStream fis = openFileInput(logfileNames.get(logfileNamesPointer));

                // The whole file is read in a single read, into a buffer sized by available(),
                // before being decoded as UTF-8.
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();

                String str = new String(buffer, "UTF-8");
                String[] logfileArray = str.split("!");
                // The holding id is sent as its own form field in getPayload and is not placed in
                // the JSON.
                logfileHoldingID = logfileArray[0];

                // With five or fewer "!" fields the data is an empty array, so the upload still
                // goes ahead with "data" serialized as [].
                String strCloudPoints[][] ={};

                // Example: a field 5 of "1,2\n3,4" gives the rows [["1","2"],["3","4"]], which
                // Gson writes as a JSON array of string arrays.
                if (logfileArray.length > 5){
                    String[] logfileStrArray = logfileArray[5].split("\n");
                    strCloudPoints = new String[logfileStrArray.length][];
                    int counter = 0;
                    for (String row : logfileStrArray) {
                        strCloudPoints[counter] = row.split(",");
                        counter++;
                    }
                }


                Map<String, Object> map = new HashMap<>();

                // Fewer than four "!" fields makes these indexes throw, and the catch below
                // reports "Failed to upload" and stops the chain.
                map.put("dataType", logfileArray[1]);
                map.put("version", logfileArray[2]);
                map.put("timestamp", logfileArray[3]);
                map.put("data", strCloudPoints);

                Gson gson = new Gson();
                logfileJSON = gson.toJson(map);
                // getToken only queues the request and returns; the chain continues in the network
                // callbacks.
                getToken();

            }
            else{
                // Reached once the pointer has passed the last name, for example pointer 3 with
                // three names, after the third file was accepted.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertMessage("Successfully uploaded files");
                    }
                });
                alertDialogUpload.dismiss();
            }

        } catch (Exception e) {
            Log.d("console", "error @getFileContents");
            e.printStackTrace();
            alertDialogUpload.dismiss();
            alertMessage("Failed to upload");
        }
    }


    /**
     * Shared between the steps of the upload chain: getFileContents or the upload button writes
     * these, and getPayload reads them from a network thread.
     */
    String logfileJSON = "";
    String logfileHoldingID = "";
    String savedUser = "";
    String savedPass = "";

    /**
     * Posts a client-credentials form and passes the raw reply body to getPayload. OkHttp runs the
     * callbacks on a background thread, so dialog work is posted back with runOnUiThread.
     */
    void getToken(){
        try{

            OkHttpClient client = new OkHttpClient();

            String postUrl = "https://upload-server.example/oauth_token.php";

            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("grant_type",  "client_credentials")
                    .add("client_id", "YOUR_CLIENT_ID")
                    .add("client_secret", "YOUR_CLIENT_SECRET");

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .header("Authorization","Basic")
                    .url(postUrl)
                    .post(formBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertMessage("No reply, please check your internet connection");
                            if (alertDialogUpload.isShowing()){
                                alertDialogUpload.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A missing body ends the chain with an alert; a body that is present but not
                    // valid JSON fails later, inside getPayload.
                    if (response.body() != null){
                        String token = response.body().string();
                        Log.d("console", "token response received");
                        // getPayload runs on the callback thread; it only queues another request.
                        getPayload(token);
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertMessage("Connected to server, but the oauth token reply is empty");
                                if (alertDialogUpload.isShowing()) {
                                    alertDialogUpload.dismiss();
                                }
                            }
                        });
                    }

                }
            });

        } catch (Exception e){
            Log.d("console", "could not getToken");
            e.printStackTrace();

            if (alertDialogUpload.isShowing()) {
                alertDialogUpload.dismiss();
            }
        }

    }

    /**
     * Expects the token reply to be a JSON object with an "access_token" string. If it is not, the
     * JSONObject calls throw and the catch reports that the reply is not valid.
     */
    void getPayload(String token){

        try{

            JSONObject jsonObj = new JSONObject(token);
            String access_token = jsonObj.getString("access_token");

            // The 120-second read timeout gives the server time to process a large data array
            // before it replies.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            String postUrl = "https://upload-server.example/oauth_resource.php";

            // The token, the stored credentials, the holding id and the JSON from getFileContents
            // all go in one form-encoded POST.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token",  access_token)
                    .add("username", savedUser)
                    .add("password", savedPass)
                    .add("authurl",  "https://auth-hub.example/api/connect/user/token")
                    .add("action",  "updata")
                    .add("holding_id", logfileHoldingID)
                    .add("theJSON", logfileJSON);

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url(postUrl)
                    .post(formBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertMessage("Failed to upload");
                            if (alertDialogUpload.isShowing()){
                                alertDialogUpload.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read whatever the status, so a non-2xx reply still has its text
                    // checked below.
                    String submitReply = response.body().string();

                    // The credential message is checked first, so it gets its own alert even when
                    // the status code is also an error. Next, any non-2xx status or an "err"
                    // substring anywhere in the reply counts as a failure.
                    if (submitReply.contains("Invalid username or password")){
                        Log.d("console", submitReply);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertMessage("Username or password is incorrect");
                                if (alertDialogUpload.isShowing()) {
                                    alertDialogUpload.dismiss();
                                }
                            }
                        });

                    } else if (!response.isSuccessful() || submitReply.contains("err")){
                        Log.d("console", submitReply);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertMessage("Error response from server");
                                if (alertDialogUpload.isShowing()) {
                                    alertDialogUpload.dismiss();
                                }
                            }
                        });
                    }else {
                        Log.d("console", submitReply);
                        // The pointer moves only on an accepted reply, so a failure leaves it on
                        // the file that failed and the chain stops there.
                        logfileNamesPointer++;
                        // the next upload updates the progress dialog, so it must run on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getFileContents();
                            }
                        });
                    }

                }
            });

        } catch (Exception e){
            Log.d("console", "could not getPayload");
            e.printStackTrace();

            // Only the alert is posted to the UI thread; the dismiss below runs on whichever
            // thread called getPayload.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertMessage("Connected to server, but the oauth token reply is not valid");
                }
            });
            if (alertDialogUpload.isShowing()) {
                alertDialogUpload.dismiss();
            }
        }

    }

    // rows and names are read in the background and handed to the adapter's lists on the main thread;
    // after an error the message row opens no file
    private class readLogfiles extends AsyncTask<Void, Void, Void> {      // AsyncTask<Params, Progress, Result>
        /**
         * Filled on the worker thread and read only in onPostExecute; each task builds its own
         * lists, so overlapping refreshes do not share them.
         */
        List<String> rows = new ArrayList<>();
        List<String> names = new ArrayList<>();
        /**
         * Set only after the loop finishes, so one unreadable or malformed file turns the whole
         * list into the error row.
         */
        boolean listed = false;

        @Override
        protected Void doInBackground(Void... Params) {

            try{

                String path = getFilesDir().getAbsolutePath();
                File f = new File(path);               //the app's internal files folder
                File file[] = f.listFiles();                                //get a list of all the files within the folder

                rows.clear();
                names.clear();
                for (int i=0; i < file.length; i++){

                    if (file[i].getName().contains("logfile")) {

                        FileInputStream fis = openFileInput(file[i].getName());

                        int size = fis.available();
                        byte[] buffer = new byte[size];
                        fis.read(buffer);
                        fis.close();

                        String str = new String(buffer, "UTF-8");
                        String[] splitInfo = str.split("!");

                        Log.d("console", "reading: " + file[i].getName());
                        // Label is field 4, five spaces, then the timestamp in field 3. A file
                        // with fewer than five "!" fields throws here.
                        rows.add(splitInfo[4] + "     " + splitInfo[3]);
                        names.add(file[i].getName());  // allows setActiveLogfile to retrieve filename based on a list instance
                    }
                }
                listed = true;
            } catch (Exception e){
                Log.d("console", "error @readLogfiles");
                e.printStackTrace();
                rows.clear();
                names.clear();
                rows.add("No files found");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("console", "updating logfiles list");
            listItems.clear();
            listItems.addAll(rows);
            logfileNames.clear();
            logfileNames.addAll(names);
            // Row clicks are allowed only if this read completed without an exception.
            showingLogfiles = listed;
            new refreshListView().execute();
        }
    }

    /**
     * Does nothing in the background; its onPostExecute runs on the main thread, where the adapter
     * may be notified.
     */
    private class refreshListView extends AsyncTask<Void, Void, Void> {      // AsyncTask<Params, Progress, Result>

        @Override
        protected Void doInBackground(Void... Params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            adapter.notifyDataSetChanged();
        }
    }

    void initListView(){
        try{
            // Placeholder row shown until readLogfiles replaces the list contents; showingLogfiles
            // is still false, so clicking it opens nothing.
            listItems.add("Loading files...");

            ListView listView = findViewById(R.id.logfilesListView);
            adapter = new ArrayAdapter<String>(this, R.layout.listview_row_style, listItems);
            listView.setAdapter(adapter);
            Log.d("console", "listview adapter initialized");

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View childView, int position, long id) {
                    // Rows and names were added together in the same order, so the clicked
                    // position is also the index of the file name.
                    if (showingLogfiles) {
                        // The name is stored by a separate task while the inspect page starts
                        // right away; the two are not ordered relative to each other.
                        new setActiveLogfile().execute(position);
                        openFileInspectPage();
                    }
                }
            });
        }
        catch (Exception e){
            Log.d("console", "could not initListView");
            e.printStackTrace();
        }

    }

    public void openFileInspectPage() {
        Intent intent = new Intent(this, fileInspectPage.class);
        startActivity(intent);
    }

    //general alert dialog
    void alertMessage(String alertMessage){
        // Builds a cancelable dialog with a single "Ok" button, using the activity as its context;
        // it has to be called on the UI thread, which is why the network callbacks wrap it in
        // runOnUiThread.
        try{

            AlertDialog.Builder builder = new AlertDialog.Builder(viewFilesPage.this);
            builder.setMessage(alertMessage);
            builder.setCancelable(true);

            builder.setNeutralButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {
            Log.d("console", "could not alertMessage");
            e.printStackTrace();
        }
    }

    /**
     * Records which file the clicked row refers to by storing its name under "activeLogfileName"
     * in the "prefs" preferences, apparently for the inspect page to read; an out-of-range
     * position is caught and only logged.
     */
    private class setActiveLogfile extends AsyncTask<Integer, Void, Void> {      // AsyncTask<Params, Progress, Result>
        // int position - currently selected listview row id

        @Override
        protected Void doInBackground(Integer... positionArray) {

            try {
                int position = positionArray[0];

                String activeLogfileName = logfileNames.get(position);

                Log.d("console", "extracting logfile at listview row: " + position);
                Log.d("console", "active logfile name: " + activeLogfileName);

                SharedPreferences sharedPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("activeLogfileName", activeLogfileName);
                editor.apply();

            } catch (Exception e) {
                Log.d("console", "could not setActiveLogfile");
                e.printStackTrace();
            }
            return null;
        }
    }
}
