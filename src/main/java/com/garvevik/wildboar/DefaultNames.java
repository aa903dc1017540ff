package com.garvevik.wildboar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class DefaultNames {
    private DefaultNames() {
    }

    /**
     * The label of the screen at this index of activity_000_classes, or the app's label when the
     * index names no declared screen.
     */
    static String defaultName(Context context, int index) {
        // The label comes from the activity's or the application's manifest entry.
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative index, or one past the array's end, skips the lookup and gives the app's
        // label.
        if (index >= 0 && index < classNames.length) {
            try {
                // The entries are class names relative to the package, so the full name is the
                // package name, '.', then the entry.
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + '.' + classNames[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
