// Stand-in for the support library's AppCompatActivity (appcompat-v7 can't be had whole here):
// a plain framework Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the library, not a FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
