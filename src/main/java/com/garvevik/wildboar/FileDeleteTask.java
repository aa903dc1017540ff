package com.garvevik.wildboar;

import android.os.AsyncTask;

// TODO(issue 6)
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean success);
    }

    FileDeleteTask(DeleteCallback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
