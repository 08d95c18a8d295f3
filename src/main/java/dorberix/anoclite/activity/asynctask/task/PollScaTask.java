package dorberix.anoclite.activity.asynctask.task;

import java.util.concurrent.Callable;

import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.model.PollScaData;
import dorberix.anoclite.backend.model.PollScaResult;
import dorberix.anoclite.exception.ConnectException;

/**
 * Asynchronous task for polling status of Strong Customer Authentication (SCA)
 * at backend.
 */
public class PollScaTask implements Callable<PollScaResult> {
    // data
    private final IRemote remote;
    /**
     * Given once at construction, so every call polls with the same data.
     */
    private final PollScaData pollScaData;

    /**
     * Constructor.
     *
     * @param remote remote backend
     * @param pollScaData data to poll with
     */
    public PollScaTask(IRemote remote, PollScaData pollScaData) {
        this.remote = remote;
        this.pollScaData = pollScaData;
    }


    @Override
    public PollScaResult call() throws ConnectException {
        // Runs synchronously on the calling thread; ConnectException propagates to whoever runs
        // this callable.
        return remote.pollSca(pollScaData);
    }

}
