/*
 * Constructing an instance starts the check at once; there is no separate start call. Each
 * instance runs one task and reports one boolean.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Runs ErrorUtils.checkSslRevocation for one URL in the background and reports the outcome
 * once to the callback.
 */
public class BackgroundChecker {
    public interface ResultCallback {
        void onResult(boolean checkPassed);
    }

    private Context context;
    private String url;
    private ResultCallback callback;

    /**
     * The fields are assigned before a task is started because doInBackground reads context and
     * url through runCheck on a worker thread.
     */
    public BackgroundChecker(Context context, String url, ResultCallback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;

        // The check runs off the main thread; the result is delivered in onPostExecute
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            new ModernCheckTask().execute();
        } else {
            new LegacyCheckTask().execute();
        }
    }

    private boolean runCheck() {
        return ErrorUtils.checkSslRevocation(context, url);
    }

    /**
     * A null callback is allowed, and the result is then dropped. This is called only from
     * onPostExecute, so the callback runs on the main thread.
     */
    private void notifyResult(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Both task classes run the same check and report the same way. The SDK level only decides
     * which class is instantiated.
     */
    private class ModernCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return runCheck();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }
    }

    private class LegacyCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return runCheck();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }
    }
}
