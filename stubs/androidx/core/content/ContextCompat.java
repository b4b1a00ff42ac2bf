// Stand-in for androidx.core.content.ContextCompat (AndroidX is not served here): asks the platform whether this
// process holds the permission.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
