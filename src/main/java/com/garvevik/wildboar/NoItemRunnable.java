package com.garvevik.wildboar;

import android.widget.Toast;

/** Ends the progress dialog (3) when it has no item to get info for, and says so. */
class NoItemRunnable implements Runnable {
    private final Audio73171 activity;

    NoItemRunnable(Audio73171 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
    }
}
