/*
 * Passes one message to the given reporter's c method on AsyncTask's background thread and always
 * returns true. onPostExecute forwards the result to onResult, which only runs the base class
 * behaviour.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.os.AsyncTask;

import com.b.a.a.a.c;

public class ReportTask extends AsyncTask<Void, Void, Boolean> {

    private c reporter;
    private String message;

    public ReportTask(c reporter, String message) {
        this.reporter = reporter;
        this.message = message;
    }

    protected Boolean sendInBackground(Void... params) {
        reporter.c(message);
        return true;
    }

    protected void onResult(Boolean result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return sendInBackground(params);
    }
}
