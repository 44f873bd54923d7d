package com.zenvetec.mdscan;

import android.os.AsyncTask;

/**
 * The AsyncTask base of the upload tasks. A subclass does its work in doInBackground or, with raw
 * parameters, in doInBackground5. execute2 runs tasks in parallel; execute runs them one after
 * another.
 */
public abstract class DropboxTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SuppressWarnings("unchecked")
    @Override
    protected Result doInBackground(Params... params) {
        return (Result) doInBackground5(params);
    }

    protected Object doInBackground5(Object[] params) {
        throw new UnsupportedOperationException(getClass().getName() + " overrides neither doInBackground nor doInBackground5");
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute2(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
