package com.drarivex.shared.engine.async;

import android.os.AsyncTask;

import com.meldelio.Meldelio;

/**
 * Base for tasks that should not queue behind other AsyncTasks.
 */
public abstract class  ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/*This method executes this task in parallel with previous instances of this task, using the
	shared thread pool executor*/
	public final AsyncTask<Params, Progress, Result> executeInParallel(Params... params) {
        Meldelio.evaluateEvent(this, "executeInParallel", new Object[]{params});
        // The shared pool runs tasks concurrently, unlike plain execute(), which runs them one at
        // a time.
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	} 
}
