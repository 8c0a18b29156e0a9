package com.mitedor.abksani;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    /**
     * The manifest label of the activity at that index of activity_000_classes, or the app's
     * label when the index is out of range or the activity is not declared.
     */
    static String getTitle(Context context, int index) {
        // The names are relative to the package: a name "Foo" stands for the activity
        // "<package>.Foo".
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        // A negative or too large index skips the lookup and gives the app's label.
        if (index >= 0 && index < names.length) {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + names[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
