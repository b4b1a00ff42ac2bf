// Stand-in for androidx.core.app.ActivityCompat (AndroidX is not served here): the runtime permission request goes
// to the platform's Activity.requestPermissions, whose answer arrives in onRequestPermissionsResult.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 the platform method does not exist, so this call fails there, whereas
        // AndroidX reports the current grant state through the callback instead.
        activity.requestPermissions(permissions, requestCode);
    }
}
