/*
 * Deletes a file on a background thread and reports the result to its listener on the main thread.
 */
package com.mivorio.dev628627.app685498;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells its listener on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, so the task is executed with one path; delete returns false
        // when the file is already gone.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
