/*
 * Wraps one remote.pollSca call with fixed data as a Callable so it can run on an executor. A
 * ConnectException leaves call unchanged, and a Future's get reports it wrapped in an
 * ExecutionException.
 */
package dorberix.verblibrary.activity.asynctask.task;

import java.util.concurrent.Callable;

import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.model.PollScaData;
import dorberix.verblibrary.backend.model.PollScaResult;
import dorberix.verblibrary.exception.ConnectException;

public class PollScaTask implements Callable<PollScaResult>
{
    private final IRemote remote;
    private final PollScaData pollScaData;

    public PollScaTask(IRemote remote, PollScaData pollScaData)
    {
        this.remote = remote;
        this.pollScaData = pollScaData;
    }

    @Override
    public PollScaResult call() throws ConnectException
    {
        return remote.pollSca(pollScaData);
    }
}
