// A small stand-in for the Android support library class of this name, written for this project.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // A null permission is passed on here, while the library throws IllegalArgumentException.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    // Foreground services exist from API 26; before that a plain start does the same.
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
