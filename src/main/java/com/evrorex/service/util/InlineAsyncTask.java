package com.evrorex.service.util;

import android.os.AsyncTask;

/**
 * A background task written in place: work in doInBackground, the UI part in onPostExecute.
 */
public abstract class InlineAsyncTask extends AsyncTask<Void, Void, Object> {
}
