package com.i4m.plantVision;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Main screen. It polls the controller once per second over HTTP and shows the connection and GPS
 * status. While logging, it appends the controller's data strings to a numbered logfile.
 */
public class MainActivity extends AppCompatActivity {
    //define global vars
    private static boolean comsOnline;
    private static boolean gpsOnline;
    private static boolean gpsOnlinePrevious;
    private static boolean logging;
    FileOutputStream outputStream;

    JSONObject newData;
    String fileName;
    /**
     * Form value posted by controllerCommand. Set it just before each call, because the one-second
     * cycle overwrites it with requestData or checkConnection.
     */
    String command = "";
    /**
     * Highest sampleCounts seen during the current logging run. Reset to 0 when logging starts.
     */
    int oldSampleCounts = 0;
    /**
     * True while the start button shows the green image (samples arriving), false while it shows
     * the red one.
     */
    boolean sampleCountsStatus = false;
    /**
     * Number of polls in a row with no increase in sampleCounts.
     */
    int sbuiCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //get shared preferences
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        //display active holding text field
        String holdingName = prefs.getString("activeHoldingName", "");
        TextView holdingNameTextView = findViewById(R.id.holdingNameTextView);
        holdingNameTextView.setText(holdingName);

        //initialize variables
        comsOnline = false;
        gpsOnline = false;
        gpsOnlinePrevious = false;
        logging = false;

        //start up sequence
        cycleProcess();

        //listen for start button press
        Button startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                String holdingID = prefs.getString("activeHoldingID", "");
                String holdingName = prefs.getString("activeHoldingName", "");
                int fileNumber = prefs.getInt("fileNumber", 0);

                //ensure holding is selected before logging
                if ("".equals(holdingID)) {
                    alertMessage("Please select a holding before logging");
                }
                else{
                    //disable user interface
                    Button holdingBtn = findViewById(R.id.holdingButton);
                    holdingBtn.setEnabled(false);
                    Button viewFilesBtn = findViewById(R.id.viewFilesButton);
                    viewFilesBtn.setEnabled(false);
                    //change start button image
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The button stays red until the first rising sampleCounts turns it
                            // green.
                            startButtonUI(3);
                        }
                    });

                    //reset sampleCounts checks
                    oldSampleCounts = 0;
                    sampleCountsStatus = false;

                    //generate timestamp for header
                    Date currentTime = Calendar.getInstance().getTime();
                    // The pattern gives weekday, day, month name, year and 24-hour time, then the
                    // short and long time zone names.
                    DateFormat timestampFormat = new SimpleDateFormat(
                            "EEE dd MMM yyyy HH:mm:ss zz (zzzz)");
                    String timestamp = timestampFormat.format(currentTime);

                    //compose filename and header
                    fileName = "logfile" + fileNumber;
                    // Header fields are separated by "!" and the header ends with "!". Appended
                    // data follows the holding name directly.
                    String fileParameters = holdingID + "!NDVI!1.0!" +
                                            timestamp + "!" +
                                            holdingName + "!";

                    //write header to file
                    try {
                        // MODE_PRIVATE without MODE_APPEND truncates any existing file of this
                        // name, so the header always starts the file.
                        outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
                        outputStream.write(fileParameters.getBytes());
                        outputStream.close();

                        //set logging boolean
                        logging = true;

                        //send logging command to controller
                        command = "startLogging";
                        controllerCommand();

                        //increment fileNumber and store it
                        fileNumber++;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("fileNumber", fileNumber);
                        editor.apply();
                    }
                    catch (Exception e) {
                        Log.d("console", "could not write to file @startButton");
                        e.printStackTrace();

                        //reset UI
                        holdingBtn.setEnabled(true);
                        viewFilesBtn.setEnabled(true);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                startButtonUI(1);
                            }
                        });
                    }
                }
            }
        });

        //listen for stop button press
        Button stopButton = findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("", "Stop button pressed");

                //reset UI
                Button holdingBtn = findViewById(R.id.holdingButton);
                holdingBtn.setEnabled(true);
                Button viewFilesBtn = findViewById(R.id.viewFilesButton);
                viewFilesBtn.setEnabled(true);
                runOnUiThread(new Runnable() {
                    public void run() {
                        startButtonUI(1);
                    }
                });

                //set logging boolean to false
                logging = false;

                //send stopLogging command to controller and override requestData command
                command = "stopLogging";
                controllerCommand();
            }
        });

        //listen for holding button press
        Button holdingButton = findViewById(R.id.holdingButton);
        holdingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("", "Holding button pressed");
                openHoldingPage();
                // Finished here so that holdingPage's back button starts a fresh MainActivity,
                // which rereads the active holding name.
                finish();
            }
        });

        //listen for configure button press
        Button configureButton = findViewById(R.id.configureButton);
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("", "Configure button pressed");
                openControllerWebpage();
            }
        });

        //listen for viewFiles button press
        Button viewFilesButton = findViewById(R.id.viewFilesButton);
        viewFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("", "Holding button pressed");
                openViewFilesPage();
            }
        });
    }

    public void openControllerWebpage(){
        Intent intent = new Intent(this, controllerWebpage.class);
        startActivity(intent);
    }
    public void openHoldingPage(){
        Intent intent = new Intent(this, holdingPage.class);
        startActivity(intent);
    }
    public void openViewFilesPage(){
        Intent intent = new Intent(this, viewFilesPage.class);
        startActivity(intent);
    }

    /**
     * Posts the current command as a form field to the controller without blocking. The callbacks
     * run on an OkHttp background thread, not the UI thread.
     */
    public void controllerCommand(){
        try {
            OkHttpClient client = new OkHttpClient();
            String postUrl = getSharedPreferences("prefs", MODE_PRIVATE).getString("controllerUrl", "http://192.168.50.50");
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("command", command);
            RequestBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();

                    // Only a change from online to offline refreshes the icons; repeated failures
                    // do nothing more. GPS is marked offline too, because its status only comes
                    // from the controller.
                    if(comsOnline) {
                        comsOnline = false;
                        gpsOnline = false;
                        new updateUi().execute();
                    }

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("console", "response from controller");                                            //debug

                    //process controller response
                    if (response.body() != null) {
                        String controllerResponse = response.body().string();

                        Log.d("console", controllerResponse);

                        try{
                            //parse controller response
                            newData = new JSONObject(controllerResponse);

                            //update gpsOnline variables
                            gpsOnlinePrevious = gpsOnline;
                            gpsOnline = newData.optBoolean("gpsStatus", gpsOnlinePrevious);

                            //write string to file
                            if(logging) {
                                //verify new data
                                String sampleCounts = newData.optString("sampleCounts", "");
                                if (sampleCounts.length() > 0) {
                                    //increment sample buffer ui counter
                                    sampleCountsCheck(Integer.parseInt(sampleCounts));
                                }

                                String fileContents = newData.optString("dataString", "");

                                if (fileContents.length() > 0) {
                                    //write to logfile
                                    Log.d("console", "writing to file: " + fileName);
                                    // MODE_APPEND adds to the file after the header written at
                                    // start. Each non-empty dataString is appended exactly as
                                    // received, with no separator added.
                                    FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND);
                                    outputStream.write(fileContents.getBytes());
                                    outputStream.close();
                                }
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    //if controller has just appeared online, update UI via ASync task
                    if(!comsOnline){
                        comsOnline = true;
                        new updateUi().execute();
                    }

                    //update ui if gps status has changed
                    if(!gpsOnline && gpsOnlinePrevious){
                        //update ui
                        new updateUi().execute();
                    }
                    else if(gpsOnline && !gpsOnlinePrevious){
                        //update ui
                        new updateUi().execute();
                    }
                }
            });

        }
        catch (Exception e) {
            Log.d("console", "could not updateEcu");
            e.printStackTrace();
        }
    }

    /**
     * Sends requestData while logging and checkConnection otherwise. Every run schedules the next
     * run one second later, until the activity finishes or is destroyed, as when it is recreated: an
     * old screen's polls would take the controller's rows away from the screen that logs them.
     */
    public void cycleProcess(){
        if (isFinishing() || isDestroyed()) {
            return;
        }
        //perform main program cycles
        //if logging, perform requestData command
        if(logging){
            //set command and send
            command = "requestData";
            controllerCommand();
        }
        else{
            //else perform connection check
            command = "checkConnection";
            controllerCommand();
        }

        //create handler to cycle every 1 second
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //cycle program
                cycleProcess();
            }
        }, 1000);
    }

    /**
     * Called from the network callback while logging. The button turns green when the count rises.
     * It turns red after more than 7 polls without a rise: with counts 10, 10, 10, and so on, the
     * eighth repeat takes sbuiCounter to 8.
     */
    public synchronized void sampleCountsCheck(int newSampleCounts){
        //check counter value here, change UI button based on counter values

        //if new sample counts are higher than old, reset no counts timer
        if(newSampleCounts > oldSampleCounts){
            //update values
            oldSampleCounts = newSampleCounts;
            sbuiCounter = 0;

            //change logging color if necessary
            if(!sampleCountsStatus){
                //change start button image
                runOnUiThread(new Runnable() {
                    public void run() {
                        startButtonUI(2);
                    }
                });
                //set counter status boolean
                sampleCountsStatus = true;
            }
        }
        else{
            //increment no counts timer
            sbuiCounter++;

            //change logging color if necessary
            if(sbuiCounter > 7 && sampleCountsStatus){
                //change start button image
                runOnUiThread(new Runnable() {
                    public void run() {
                        startButtonUI(3);
                    }
                });
                //set counter status boolean
                sampleCountsStatus = false;
            }
        }
    }

    /**
     * 1 is ready to log, 2 is data streaming (green) and 3 is no data (red). Any other value
     * leaves the image unchanged.
     */
    public void startButtonUI(int status){
        Button startBtn = findViewById(R.id.startButton);

        switch(status){
            //ready to log
            case 1:
                startBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.start_resized, 0, 0, 0);
                break;
            //receiving streaming data
            case 2:
                startBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_green_resized, 0, 0, 0);
                break;
            //not detecting streaming data
            case 3:
                startBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_red_resized, 0, 0, 0);
                break;
        }
    }
    void alertMessage(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setNeutralButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e) {
            Log.d("console", "could not alertMessage");
            e.printStackTrace();
        }
    }

    /**
     * Sets both status icons from the current values of the static flags. The background work is
     * empty, so that the icons change on the main thread in onPostExecute. Any exception is
     * ignored.
     */
    private class updateUi extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(final Void params) {
            try {
                ImageView connectionStatus = findViewById(R.id.connectionStatus);
                ImageView gpsStatus = findViewById(R.id.gpsStatus);

                if(gpsOnline){
                    gpsStatus.setImageResource(R.drawable.tick);
                }
                else{
                    gpsStatus.setImageResource(R.drawable.cross);
                }
                if (comsOnline){
                    connectionStatus.setImageResource(R.drawable.tick);
                }
                else{
                    connectionStatus.setImageResource(R.drawable.cross);
                }
            }
            catch (Exception e) {
            }
        }
    }
}
