/*
 * Runs one file delete off the main thread with AsyncTask and reports the result back on the main
 * thread through an optional callback.
 */
package com.SoldeDex.andapps16;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback on the main thread whether it worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFileDelete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        final File file = new File(paths[0]);
        // Counts as success when the file is gone afterwards, so a path that never existed also
        // reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFileDelete(success);
        }
    }
}
