package com.zenribex.library.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs the work command in the background and hands its result to the after command, which then
 * runs on the main thread. The after command may be null.
 */
public class Async extends AsyncTask<Void, Void, Object> {

    private final Context context;
    private final String progressMessage;
    private final boolean showProgress;
    private ProgressDialog progressDialog;
    private Command<?> work;
    private Command<Object> after;

    private Async(Context context, String progressMessage, boolean showProgress) {
        this.context = context;
        this.progressMessage = progressMessage;
        this.showProgress = showProgress;
    }

    public static Async create(Context context) {
        return new Async(context, null, false);
    }

    /**
     * Starts at once; with showProgress a progress dialog with the message stays up until the
     * after command has run.
     */
    public static Async create(Context context, String progressMessage, Command<?> work, Command<?> after,
            boolean showProgress) {
        Async async = new Async(context, progressMessage, showProgress).work(work).after(after);
        async.execute((Void) null);
        return async;
    }

    public Async work(Command<?> work) {
        this.work = work;
        return this;
    }

    @SuppressWarnings("unchecked")
    public Async after(Command<?> after) {
        this.after = (Command<Object>) after;
        return this;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = ProgressDialog.show(context, null, progressMessage, true);
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        return work == null ? null : work.execute();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (after != null) {
            after.result = result;
            after.execute();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
