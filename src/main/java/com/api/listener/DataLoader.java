package com.api.listener;

import android.os.AsyncTask;

/**
 * Runs doDBCall on a worker thread and hands its result to onPostExecute on the main thread.
 * doDBCall sets errorMessage when it fails. A cancelled loader delivers nothing.
 */
public abstract class DataLoader extends AsyncTask<Void, Void, Object> {

    protected String errorMessage;

    public abstract Object doDBCall();

    @Override
    protected Object doInBackground(Void... params) {
        // Runs on the worker thread, so doDBCall must not touch views.
        return doDBCall();
    }

    @Override
    protected void onPostExecute(Object result) {
    }

    public void executeAsync() {
        // AsyncTask allows one execute per instance; a second call throws IllegalStateException.
        execute();
    }

    public void cancel() {
        // true interrupts the worker if it is running; onPostExecute is then not called.
        cancel(true);
    }
}
