/*
 * Runs a subclass's doAsync on an Android AsyncTask background thread and hands the outcome to one
 * IAsyncCallback. Callers use start, which stores the callback and then calls execute, so the
 * callback is in place before any work runs. doInBackground wraps the return value, or any
 * Exception thrown, in a Result. Both onPostExecute and onCancelled pass that Result's value and
 * exception to the callback together.
 */
package dorberix.anoclite.backend.task;

import android.os.AsyncTask;

import dorberix.anoclite.backend.IAsyncCallback;
import dorberix.anoclite.backend.Result;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public abstract class BaseAsyncTask<Params, Response> extends AsyncTask<Params, Integer, Result<Response>>
{	
	//-------------------------------------------------------------------
	// Members
	//-------------------------------------------------------------------
	
	private final static ILogger logger = LogManager.getLogger();
	
	//-------------------------------------------------------------------
	// Private data
	//-------------------------------------------------------------------
	
	private IAsyncCallback<Response> callback;
	
	//-------------------------------------------------------------------

	/**
	 * 
	 * @param params Parameters passed to this task to be executed.
	 */
	protected abstract Result<Response> doAsync(Params [] params);
	
	/**
	 * Executes the inherited run-task.
	 */
	@Override
	protected Result<Response> doInBackground(Params [] params)
	{
		// Catching here keeps an Exception from escaping the worker thread; the callback receives
		// it through Result.getException instead.
		try
		{
			return doAsync(params);
		}
		catch (Exception e)
		{
			logger.error(e, "[doInBackground] Could no execute action.");
			return new Result<Response>(e);
		}
	}

	@Override
	protected void onCancelled(Result<Response> result)
	{
		// AsyncTask passes doInBackground's result to onCancelled as well, so a cancelled task
		// still reports back; nothing is sent when the result or callback is null.
		if (result != null && callback != null)			
			callback.onResult(result.getResult(), result.getException());
	}
	
	/**
	 * Handles a result when task completed.
	 */
	@Override
	protected void onPostExecute(Result<Response> result)
	{
		if (result != null && callback != null)			
			callback.onResult(result.getResult(), result.getException());
	}
	
	public void start(Params [] params, IAsyncCallback<Response> callback)
	{
		this.callback = callback;
		
		execute(params);
	}
}
