package com.garvevik.wildboar;

import android.widget.Toast;

/** Ends the progress dialog (3) and says that the item's clip could not be read. */
class ReadFailureRunnable implements Runnable {
    private final Audio73171 activity;
    private final AudioItem item;

    ReadFailureRunnable(Audio73171 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Must run on the main thread. The item's title goes into the message.
        activity.removeDialog(3);
        Toast.makeText(activity, activity.getString(R.string.unable_to_read_track, item.title),
                Toast.LENGTH_SHORT).show();
    }
}
