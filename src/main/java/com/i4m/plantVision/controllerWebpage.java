package com.i4m.plantVision;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the controller's own configuration web page, at the address in the controllerUrl setting.
 */
public class controllerWebpage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller_webpage);

        WebView webView = findViewById(R.id.controllerWebView);
        // Without a saved controllerUrl this loads the fixed default address. The stored value is
        // loaded as it is, with no check.
        webView.loadUrl(getSharedPreferences("prefs", MODE_PRIVATE).getString("controllerUrl", "http://192.168.50.50"));
    }
}
