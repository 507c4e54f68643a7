/*
 * Deletes one file off the main thread and reports to an optional callback whether File.delete
 * succeeded.
 */
package com.zallerel.republik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and answers on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean flagSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file or a failed delete gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean flagSuccess) {
        if (callback != null)
            callback.onDeleted(flagSuccess);
    }
}
