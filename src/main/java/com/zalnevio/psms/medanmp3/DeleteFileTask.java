package com.zalnevio.psms.medanmp3;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file in the background and tells the callback on the UI thread.
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
