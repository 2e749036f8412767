package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;

import java.util.List;

/**
 * Abstract task for iterating over a list of users.
 */
public abstract class AbstractUserIteratorTask extends AbstractTask implements TaskConfig {
    /**
     * Returns the logger of the final task implementation. This is needed for logging in this abstract class
     * with the final tasks logger.
     *
     * @return logger
     */
    protected abstract ELogger getLogger();

    protected String getTaskName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Initialize the specific task configuration {@link UserIteratorTaskConfiguration}.
     * This is done to have reference to Persister and Iterator, which might not yet be defined at time of
     * construction, e.g. during a hot-deploy.
     */
    protected abstract UserIteratorTaskConfiguration getTaskConfiguration();

    /**
     * Whether to run the {@link #handleUser(AuthUserBean, UserIteratorTaskConfiguration, long)} method also for invalid users.
     * @return true, when it should be executed even for invalid users
     */
    protected abstract boolean shouldHandleInvalidUsers();

    /**
     * Handles a single user.
     * @param user user
     * @param config current valid config of the task
     * @param now point in time of task execution
     */
    protected abstract void handleUser(AuthUserBean user,
            UserIteratorTaskConfiguration config,
            long now);

    /**
     * Executes task. Template method that do the workflow.
     */
    @Override
    protected final void executeInternal() {
        getLogger().info(getLogType(), getTaskName() + " starts.");
        // The configuration is read once per run. A null configuration throws
        // IllegalStateException before any user is loaded.
        final UserIteratorTaskConfiguration currentConfig = retrieveConfigurationOrBailOut();

        // All IDs are collected to allow for an estimate of completion status.
        // But is is not required to keep this in memory -> use a Cursor to iterate over these IDs.
        // If we ever want to enable more efficient/partial processing,
        // we could store the core.misc.persistency.Cursor, in order to
        // remember the batch's position on the list across runs.
        final List<String> uids = retrieveAllUserIds(currentConfig);
        getLogger().debug("Found " + uids.size() +" users for " + getTaskName());
        iterateOverUserIds(uids, currentConfig);
        // Also covers an empty user list, where the loop never sets progress.
        setProgressPercentage(100);
    }

    private UserIteratorTaskConfiguration retrieveConfigurationOrBailOut() {
        UserIteratorTaskConfiguration configuration = getTaskConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Configuration not initialized");
        }
        return configuration;
    }

    private List<String> retrieveAllUserIds(final UserIteratorTaskConfiguration currentConfig) {
        try {
            getLogger().debug("Getting all user ids for " + getTaskName());
            return currentConfig.getUserIterator().getAllUserIds();
        } catch (final PersisterException e) {
            getLogger().warn(getLogType(), "Error getting all user ids. Aborting batch job.");
            // Failing to list users aborts the whole run before any user is handled.
            throw new IllegalStateException("Error getting all user ids. Aborting batch job.", e);
        }
    }

    private void iterateOverUserIds(final List<String> uids, final UserIteratorTaskConfiguration currentConfig) {

        // One timestamp is used for the whole run and passed as now to every handleUser call.
        final long startTime = System.currentTimeMillis(); // point of time the batch run started
        int numOfUsers = uids.size();
        int numOfHandled = 0;

        for (final String uid : uids) {
            if (checkShouldStop()) {
                getLogger().info(getLogType(),
                        "Task ends incomplete, because of a " + "please-stop request. progress = " + getProgressPercentage()
                                + "% (" + numOfHandled + " of " + numOfUsers + " users completed.)");
                // Returning here leaves only this method. executeInternal still sets progress to
                // 100 afterwards.
                return;
            }

            handleUserId(uid, startTime, currentConfig);
            numOfHandled += 1;
            // This is integer division, e.g. 2 of 3 users gives 66. The loop body only runs when
            // numOfUsers is at least 1.
            setProgressPercentage(numOfHandled * 100 / numOfUsers);
        }
    }

    private void handleUserId(final String uid, final long startTime, final UserIteratorTaskConfiguration currentConfig) {
        final AuthUserBean u = getUserFromPersistencyLayer(uid, currentConfig);
        if (u == null) {
            return;
        }

        // Invalid users are skipped unless the subclass opts in through shouldHandleInvalidUsers.
        if (!u.getUserValidity().isValid() && !shouldHandleInvalidUsers()) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Skipping user \"" + uid + "\" in " + getTaskName() + " because user is invalid");
            }
            return;
        }

        handleUser(u, currentConfig, startTime);
    }

    private AuthUserBean getUserFromPersistencyLayer(final String uid, final UserIteratorTaskConfiguration currentConfig) {
        try {
            // The cast expects the persister to return an AuthUserBean. A ClassCastException is
            // not caught here and ends the run.
            return (AuthUserBean) currentConfig.getUserPersister().getPersistentUserByName(uid);
        } catch (NotFoundException e) {
            getLogger().warn(getLogType(),
                "The user \"" + uid + "\" could not be loaded in the batch job. " +
                "User might have been deleted during batch job. Skipping this user");
        } catch (PersisterException e) {
            getLogger().warn(getLogType(),
                "Error in " + getTaskName() + " while handling user \"" +
                    uid + "\" (" + e.getMessage() +"). Skipping user. ", e);
        }
        // Both failure cases are already logged. Returning null makes the caller skip just this
        // user instead of aborting the batch.
        return null;
    }
    /**
     * @see TaskConfig#getLogic()
     */
    @Override
    public Task getLogic() {
        return this;
    }
}
