/*
 * One screen whose only behaviour is the save listener: pressing save copies both text fields into
 * the shared "prefs" store and closes the activity, so the screen that opened it resumes with the
 * new values already readable.
 */
package com.i4m.plantVision;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Saves the username and password, as "user" and "pass", that holdingPage and viewFilesPage send
 * to the server.
 */
public class userPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_page);

        //listen for save button press
        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText username = findViewById(R.id.usernameEditText);
                EditText password = findViewById(R.id.passwordEditText);

                // apply() updates the in-memory store at once and writes to disk later, so readers
                // in this process see the values right after the click; blank fields are saved as
                // empty strings.
                SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
                editor.putString("user", username.getText().toString());
                editor.putString("pass", password.getText().toString());
                editor.apply();
                finish();
            }
        });
    }
}
