/*
 * Runs an action on self-registered users who have not logged in within a configured number of
 * minutes. The task configuration built here pairs the injected user persister and user iterator.
 * handleUser skips users who are not self-registered. For the rest it measures their age in
 * minutes, from self-registration up to the given run time, and passes qualifying users to the
 * subclass hook doActionNotLoggedIn. A persister error for one user is logged, and the method
 * returns normally.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.TimeUnit;

public abstract class AbstractSelfRegUsersTask extends AbstractUserIteratorTask {
    @PluginProperty(description = "User persister plugin used to read and modify user account data.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private ExtendedUserPersister userPersister;
    @PluginProperty(description = "The user iterator plugin used to iterate over all users."
            + "<br/>Usually this is the same as the UserPersister.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private UserIterator userIterator;
    @IntegerProperty(
            description = "Number of minutes after registration after which the action is executed if the user"
            + " did not log in.", optional = false, minValue = 1, exampleValues = { 30, 1440, 10080 })
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Integer neverLoggedInMinutes;

    /**
     * Holds the same string as the name of the neverLoggedInMinutes field.
     */
    protected static final String NEVER_LOGGED_IN_MINUTES = "neverLoggedInMinutes";

    @Override
    protected UserIteratorTaskConfiguration getTaskConfiguration() {
        // A new configuration is built on each call, wrapping whatever persister and iterator are
        // currently set in the fields.
        return new InternalConfiguration(userPersister, userIterator);
    }

    @Override
    protected final void handleUser(final AuthUserBean user,
            final UserIteratorTaskConfiguration config,
            final long now) {
        if (!user.isSelfRegistered()) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Skipping user structure with uid \"" + user.getName() + "\" in " +
                        getTaskName() + " because: user is not self registered");
            }
            return;
        }

        final long selfRegTime = user.getSelfRegistrationDate().getTime();
        // Both values are epoch milliseconds, and toMinutes truncates. For example, a difference
        // of 5,399,999 ms (just under 90 minutes) yields 89.
        final long userAge = TimeUnit.MILLISECONDS.toMinutes(now - selfRegTime);

        // The reason text reports the configured threshold, not the user's measured age.
        if (checkNeverLoggedIn(user, userAge)) {
            String reason = "User self-registered more than " + neverLoggedInMinutes +
                    " minutes ago without ever logging in afterwards.";
            try {
                // Catching PersisterException here means a failure for this user is only logged
                // and does not propagate out of handleUser.
                doActionNotLoggedIn(user, reason, config);
            } catch (PersisterException e) {
                getLogger().error(getLogType(), "Error in " + getTaskName() + " while handling user \"" +
                        user.getName() + "\" (" + e.getMessage() + "). Skipping user. ", e);
            }
        }
    }

    @Override
    protected boolean shouldHandleInvalidUsers() {
        // Returning true asks the base task to also pass invalid users to handleUser.
        return true;
    }

    private boolean checkNeverLoggedIn(final AuthUserBean u, final long userAge) {
        // Without a configured threshold (for example after the no-argument constructor), no user
        // qualifies.
        if (neverLoggedInMinutes == null) {
            return false;
        }
        // The comparison is strict, so with a threshold of 30 a user aged exactly 30 minutes is
        // not handled, but one aged 31 is. Any recorded first login excludes the user.
        return u.getFirstLogin() == null && userAge > neverLoggedInMinutes;
    }

    /**
     * Execute some action on this user, who never logged in for some time.
     *
     * @param user user
     * @param reason internal reason why the action happened
     * @param config task configuration with reference to user-persistence
     * @throws PersisterException in case of persister errors
     */
    protected abstract void doActionNotLoggedIn(PersistentUser user,
            String reason,
            UserIteratorTaskConfiguration config) throws PersisterException;

    @SuppressFBWarnings(justification = "generated code")
    public AbstractSelfRegUsersTask(final ExtendedUserPersister userPersister, final UserIterator userIterator,
            Integer neverLoggedInMinutes) {
        this.userPersister = userPersister;
        this.userIterator = userIterator;
        this.neverLoggedInMinutes = neverLoggedInMinutes;
    }

    @SuppressFBWarnings(justification = "generated code")
    public AbstractSelfRegUsersTask() {
    }

    /**
     * Immutable holder that gives the iteration its persister and iterator.
     */
    private static final class InternalConfiguration implements UserIteratorTaskConfiguration {
        private final UserPersister userPersister;
        private final UserIterator userIterator;

        private InternalConfiguration(final UserPersister userPersister, final UserIterator userIterator) {
            this.userPersister = userPersister;
            this.userIterator = userIterator;
        }

        @Override
        public UserIterator getUserIterator() {
            return userIterator;
        }

        @Override
        public UserPersister getUserPersister() {
            return userPersister;
        }
    }
}
