package util;

import android.os.AsyncTask;

/**
 * The AsyncTask base of the library's background tasks.
 */
public abstract class TrackedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
