/*
 * Lets the user download their holdings list and pick the active holding used by the main screen.
 * A download press reads the saved user and password, then chains two asynchronous posts, getToken
 * then getPayload, and a reply naming holdings is written to the private file holdingsfile.
 * readHoldingsFile turns that file into list rows, and a row click makes setActiveHolding store
 * that holding's ID and name in prefs. listItems is the adapter's backing list, shared by every
 * step that shows a result or message, and showingHoldings marks when its rows map to the file's
 * array.
 */
package com.i4m.plantVision;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class holdingPage extends AppCompatActivity {
    //define global vars
    List<String> listItems = new ArrayList<>();
    /**
     * The adapter of this page's list, which refreshListView notifies.
     */
    ArrayAdapter<String> adapter;
    /**
     * Copied from prefs on each download press and sent by getPayload with the holdings request.
     */
    String savedUser = "";
    String savedPass = "";
    /**
     * True only while the rows come from a successful parse of holdingsfile, because the click
     * handler uses a row position as an index into that file's array.
     */
    boolean showingHoldings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holding_page);

        //handle back button press
        Button backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh MainActivity is started because the main screen finishes itself when it
                // opens this page, and its onCreate then shows the newly chosen holding name.
                openMainActivity();
                finish();
            }
        });

        //handle user button press
        Button userButton = findViewById(R.id.userButton);
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserPage();
            }
        });

        //handle download button press
        Button downloadBtn = findViewById(R.id.downloadButton);
        downloadBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                savedUser = prefs.getString("user", "");
                savedPass = prefs.getString("pass", "");
                Log.d("console", "retrieved user " + savedUser);

                //get token
                showingHoldings = false;
                // The flag is cleared just above so that clicks on the status rows cannot pick a
                // holding by position while the download runs. Both credentials must be non-empty
                // before any network call is made.
                if(!savedUser.equals("") && !savedPass.equals("")){
                    listItems.clear();
                    listItems.add("Downloading...");
                    // Each change to listItems needs a refresh after it before the ListView shows
                    // it.
                    new refreshListView().execute();
                    getToken();
                }
                else{
                    //listview message
                    listItems.clear();
                    listItems.add("Please enter User details");
                    new refreshListView().execute();
                }
            }
        });

        //init listview
        initListView();
        //open HoldingList file if it exists
        new readHoldingsFile().execute();
    }

    /**
     * Adds a placeholder row and binds the adapter directly to listItems, so later edits to that
     * list appear after a notify. adapter is set only here and refreshListView calls it, so this
     * runs before any refresh.
     */
    void initListView() {
        try {
            //initialize listview
            listItems.add("Looking for holdings...");
            ListView listView = findViewById(R.id.holdingListView);

            //initialize adapter
            adapter = new ArrayAdapter<String>(this, R.layout.listview_row_style, listItems);
            //assign adapter to ListView
            listView.setAdapter(adapter);
            Log.d("console", "listview adapter initialized");

            //handle listview item selection
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                //On selecting the "row"
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row position equals the holding's index in the JSON array, because
                    // readHoldingsFile adds one row per element in array order.
                    if(showingHoldings) {
                        new setActiveHolding().execute(position);
                    }
                }
            });
        }
        catch (Exception e) {
            Log.d("console", "could not initListView");
            e.printStackTrace();
        }
    }

    /**
     * First step of the download: posts a client-credentials form to the token endpoint, and the
     * raw reply text goes to getPayload from OkHttp's callback. A network failure or an empty body
     * only replaces the list with a message.
     */
    void getToken(){
        try{
            OkHttpClient client = new OkHttpClient();
            String postUrl = "https://auth.example/oauth_token.php";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", "YOUR_CLIENT_ID")
                    .add("client_secret", "YOUR_CLIENT_SECRET");
            RequestBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp calls back off the main thread, so the list edit and refresh are
                    // posted to the UI thread.
                    call.cancel();

                    //listview message
                    runOnUiThread(new Runnable() {
                        public void run() {
                            listItems.clear();
                            listItems.add("No reply, please check your internet connection");
                            new refreshListView().execute();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //get payload
                    if (response.body() != null) {
                        // string() consumes the body, so the text is read once here and passed on
                        // unparsed; getPayload expects a JSON object with access_token.
                        String responseToken = response.body().string();

                        Log.d("console", "token response received");                                    //debug

                        //get payload
                        getPayload(responseToken);
                    }
                    else{
                        //listview message
                        runOnUiThread(new Runnable() {
                            public void run() {
                                listItems.clear();
                                listItems.add("Connected to server, but the oauth token reply is empty");
                                new refreshListView().execute();
                            }
                        });
                    }
                }
            });
        }
        catch(Exception e){
            Log.d("console", "could not getToken");
            e.printStackTrace();
        }
    }

    /**
     * If there is no access_token, this throws. The exception is caught and logged, and the list
     * says that the token reply is not valid.
     */
    void getPayload(String responseToken){
        try {
            //parse payload
            JSONObject parsedToken = new JSONObject(responseToken);

            //get accToken
            String accToken = parsedToken.getString("access_token");

            // The second request sends the token together with the stored user and password and
            // the action getholdings.
            OkHttpClient client = new OkHttpClient();
            String postUrl = "https://auth.example/oauth_resource.php";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", accToken)
                    .add("username", savedUser)
                    .add("password", savedPass)
                    .add("authurl", "https://hub.example/api/connect/user/token")
                    .add("action", "getholdings");
            RequestBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(postUrl)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();

                    //listview message
                    runOnUiThread(new Runnable() {
                        public void run() {
                            listItems.clear();
                            listItems.add("No reply, please check your internet connection");
                            new refreshListView().execute();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String payload = response.body().string();

                    // A reply counts as holdings if its text contains holdingID anywhere; it is
                    // saved as is, and only readHoldingsFile parses it and decides what the list
                    // shows.
                    if(payload.contains("holdingID")){

                        Log.d("console", "payload response: " + payload);                                       //debug

                        //save holdingsfile
                        saveHoldingsFile(payload);
                    }
                    else{
                        Log.d("console", payload);
                        //listview message
                        runOnUiThread(new Runnable() {
                            public void run() {
                                listItems.clear();
                                listItems.add("The download is empty");
                                listItems.add("        • Please check your user details");
                                listItems.add("        • Also check your holdings online");
                                new refreshListView().execute();
                            }
                        });
                    }
                }
            });
        }
        catch(Exception e) {
            // This catch can run on the token callback's thread, so the message is posted to the
            // UI thread.
            Log.d("console", "could not getPayload");
            e.printStackTrace();

            //listview message
            runOnUiThread(new Runnable() {
                public void run() {
                    listItems.clear();
                    listItems.add("Connected to server, but the oauth token reply is not valid");
                    new refreshListView().execute();
                }
            });
        }
    }

    /**
     * Replaces holdingsfile with the downloaded text, because MODE_PRIVATE without append
     * truncates it, then re-reads it so the list is rebuilt from the file, not from the reply. On
     * a write error only a log line is made, and the list keeps its Downloading row.
     */
    void saveHoldingsFile(String payload){
        try {
            Log.d("console", "saving holdings file");

            //overwrite holdings file
            String filename = "holdingsfile";
            FileOutputStream outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(payload.getBytes());
            outputStream.close();

            //read holdings file
            new readHoldingsFile().execute();
        }
        catch (Exception e) {
            Log.d("console", "could not saveHoldingsFile");
            e.printStackTrace();
        }
    }

    /**
     * Parses holdingsfile as a JSON array of objects with holdingID and holdingName. Bad JSON or a
     * missing field replaces the whole list with a message, whose rows select nothing. The rows are
     * built in the background and handed to the adapter's list on the main thread.
     */
    private class readHoldingsFile extends AsyncTask<Void, Void, Void> {
        /**
         * Filled in doInBackground and copied into listItems in onPostExecute, so this task
         * changes the adapter's list only on the main thread.
         */
        List<String> rows = new ArrayList<>();
        /**
         * Set only after every element has been read; onPostExecute copies it into
         * showingHoldings.
         */
        boolean parsed = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {

                //read file
                FileInputStream fis = openFileInput("holdingsfile");

                // Same read as setActiveHolding: one read into a buffer sized by available().
                int stringLength = fis.available();
                byte[] buffer = new byte[stringLength];
                fis.read(buffer);
                fis.close();

                String holdingsString = new String(buffer, "UTF-8");
                Log.d("console", "reading holdings file " + holdingsString);

                //parse json array
                JSONArray jsonArray = new JSONArray(holdingsString);

                //clear listview
                rows.clear();

                //retrieve and display all elements
                for (int i = 0; i < jsonArray.length(); i += 1) {
                    // Each row is ID, eight spaces, then name: holdingID H7 with holdingName North
                    // Field gives "H7        North Field".
                    JSONObject holdingEntry = jsonArray.getJSONObject(i);

                    //get holdingID & holdingName
                    String holdingID = holdingEntry.getString("holdingID");
                    String holdingName = holdingEntry.getString("holdingName");

                    //create string
                    String holdingInfo = holdingID + "        " + holdingName;

                    //populate listview
                    rows.add(holdingInfo);
                }
                parsed = true;
            } catch (Exception e) {
                Log.d("console", "could not readHoldingsFile");
                e.printStackTrace();

                //listview message
                rows.clear();
                rows.add("No holdings found, please login then download");
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void params) {
            //update list
            Log.d("console", "updating holdings list");
            listItems.clear();
            listItems.addAll(rows);
            showingHoldings = parsed;
            new refreshListView().execute();
        }
    }

    /**
     * Re-reads and re-parses holdingsfile in the background and stores the element at the clicked
     * position as activeHoldingID and activeHoldingName, which MainActivity shows and writes into
     * its log header. It changes no view; an index past the array's end or a missing field throws,
     * is caught and logged, and leaves prefs unchanged.
     */
    private class setActiveHolding extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            try {
                //read file
                FileInputStream fis = openFileInput("holdingsfile");

                int stringLength = fis.available();
                byte[] buffer = new byte[stringLength];
                fis.read(buffer);
                fis.close();

                String holdingsString = new String(buffer, "UTF-8");
                Log.d("console", "reading maps file " + holdingsString);

                //parse json array
                JSONArray jsonArray = new JSONArray(holdingsString);

                //get object at nth index (rowNumber)
                int position = params[0];
                JSONObject holdingEntry = jsonArray.getJSONObject(position);

                //get holdingID & holdingName
                String holdingID = holdingEntry.getString("holdingID");
                String holdingName = holdingEntry.getString("holdingName");

                //print to console
                Log.d("console", "extracting holding at listview row: " + position);
                Log.d("console", "active holdingID: " + holdingID);
                Log.d("console", "active holding name: " + holdingName);

                //update sharedPref activeHoldingID
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("activeHoldingID", holdingID);
                editor.putString("activeHoldingName", holdingName);
                // apply() updates the in-memory prefs at once and writes to disk in the
                // background, so MainActivity's later reads see the new holding.
                editor.apply();

            } catch (Exception e) {
                Log.d("console", "could not setActiveHolding");
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * The background step does nothing; the task exists so that notifyDataSetChanged runs in
     * onPostExecute.
     */
    private class refreshListView extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(final Void params) {
            //update list
            adapter.notifyDataSetChanged();
        }
    }

    public void openUserPage(){
        Intent intent = new Intent(this, userPage.class);
        startActivity(intent);
    }
    public void openMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
