// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX is not served here): the RTC screens use only
// what android.app.Activity has.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike the AndroidX class, this adds nothing to Activity, so there is no getSupportActionBar and
 * no AppCompat theme handling.
 */
public class AppCompatActivity extends Activity {
}
