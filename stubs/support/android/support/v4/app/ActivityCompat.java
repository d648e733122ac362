// Stand-in for the support library's ActivityCompat (support-v4 can't be had whole here): hands the
// request on to the framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * No pre-23 fallback, unlike ActivityCompat.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
