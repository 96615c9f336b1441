/*
 * Deletes files by path on an AsyncTask worker thread and hands one combined result to a listener
 * on the main thread.
 */
package net.mivorio.dev715649.app1007750;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether they are
 * all gone. A path that does not exist counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            final File file = new File(path);
            // &= does not short-circuit, so every path is tried even after a failure; a failed
            // delete counts as success only if the file is gone.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
