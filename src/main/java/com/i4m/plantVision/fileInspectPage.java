/*
 * Shows, in a scrolling text view, the text of the private app file whose name is stored under
 * activeLogfileName in the prefs. The back button just finishes the activity, and any failure
 * while opening or reading shows a fixed error string instead of the file.
 */
package com.i4m.plantVision;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileInputStream;

public class fileInspectPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_inspect_page);

        //listen for back button press
        Button backButton = findViewById(R.id.backButton4);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //initialize contents TV and activate scroll-feature
        TextView textView = findViewById(R.id.logfileContentsTextView);
        textView.setMovementMethod(new ScrollingMovementMethod());

        //read active filename text field
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        String logfileName = prefs.getString("activeLogfileName", "");

        //read logfile and display
        try{
            //read from file using filestream
            FileInputStream fis = openFileInput(logfileName);

            // The buffer is sized from available() and filled by a single read, and the bytes are
            // then decoded as UTF-8 in one piece.
            int stringLength = fis.available();
            byte[] buffer = new byte[stringLength];
            fis.read(buffer);
            fis.close();

            String logfileContents = new String(buffer, "UTF-8");

            //write string to text field
            textView.setText(logfileContents);
        }
        catch(Exception e){
            // Any exception from opening, reading or decoding lands here, so the view shows this
            // message instead of file text.
            textView.setText(R.string.fileInspectErrorMessage);
            e.printStackTrace();
        }
    }
}
