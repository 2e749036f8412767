/*
 * Locks accounts whose last successful login lies at least a configured number of days before the
 * run's start. When configuration is activated, afterConfigActivation stores a ConfigBean
 * snapshot. getTaskConfiguration then returns that snapshot to the base iterator task, so that
 * hook must run first; before it the snapshot is null. handleUser skips locked accounts and
 * accounts that never logged in, then marks overdue accounts locked with the inactivity reason and
 * persists them. After a successful save it writes audit and user-trail entries and publishes a
 * user-locked event. A failed save is logged and only that account is skipped.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.app.infrastructure.event.EventFactories;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Server task that checks all user accounts and locks the ones that have not been used for a configured amount of time.
 * <p>The task looks at the latest successful login timestamp. If it is not empty and too far in the past (see configuration properties below),
 * the account is locked. Login failures are not taken into account. Accounts marked invalid and accounts that are already locked are ignored.
 * </p>
 * <p>This task publishes a "User Locked" event for each locked user.</p>
 */
@Plugin(description = "Server task that checks all user accounts and locks the ones that have not been used for a configured amount of time.\n" +
        "<p>The task looks at the latest successful login timestamp. If it is not empty and too far in the past (see configuration properties below),\n" +
        "the account is locked. Login failures are not taken into account. Accounts marked invalid and accounts that are already locked are ignored.\n" +
        "</p>\n" +
        "<p>This task publishes a \"User Locked\" event for each locked user.</p>")
@NoArgsConstructor
public class LockInactiveAccountsTask extends AbstractUserIteratorTask {
    private static final ELogger LOG = ELoggerFactory.getLogger(LockInactiveAccountsTask.class);
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");
    private static final long DEFAULT_ALLOWED_UNUSED_DAYS = 40L;

    @PluginProperty(description = "User persister plugin used to read user account data and lock it if necessary.",
            optional = false)
    private UserPersister userPersister;
    @PluginProperty(description = "The user iterator plugin used to iterate over all users." +
            "<br/>Usually this is the same as the <class>UserPersister</class>.", optional = false)
    private UserIterator userIterator;
    @LongProperty(
            description = "Amount of days an account may be unused before it is locked.",
            optional = false,
            minValue = 1L,
            exampleValues = {40L})
    private long expirationDays;

    /**
     * Assigned only in afterConfigActivation; it stays null until then, and later field changes
     * are not seen until that hook runs again.
     */
    private ConfigBean config;

    /**
     * Builder entry point for creating the task in code; the snapshot is still built only by
     * afterConfigActivation.
     */
    @Builder
    public LockInactiveAccountsTask(UserPersister userPersister, UserIterator userIterator, long expirationDays) {
        this.userPersister = userPersister;
        this.userIterator = userIterator;
        this.expirationDays = expirationDays;
    }

    @AfterConfigActivation
    void afterConfigActivation() {
        // Freezes the current property values into the snapshot used by later runs and logs the
        // effective limit.
        ConfigBean cb = new ConfigBean(userPersister, userIterator, expirationDays);
        config = cb;
        getLogger().info(getLogType(), "Accounts may be unused for " + cb.expirationDays + " days before being locked.");
    }

    @Override
    protected ELogger getLogger() {
        return LOG;
    }

    @Override
    protected UserIteratorTaskConfiguration getTaskConfiguration() {
        // Returns the stored snapshot rather than building a new one, so it is null if activation
        // has not happened.
        return config;
    }

    @Override
    protected void handleUser(AuthUserBean u, UserIteratorTaskConfiguration c, long startTime) {
        ConfigBean currentConfig = (ConfigBean) c;
        // A null latest login means no successful login is recorded, so the account cannot be
        // judged inactive and is left alone.
        if (!u.isLocked() && u.getLatestSuccessfulLogin() != null) {
            // Measured from the run's start time, so all accounts in one run share the same
            // reference instant.
            long diffMillis = startTime - u.getLatestSuccessfulLogin().getTime();
            // Example: with 40 days the limit is 3,456,000,000 ms; a last login 39 days before the
            // start leaves the account unlocked, and one exactly 40 days before it locks the
            // account.
            if (diffMillis >= TimeUnit.DAYS.toMillis(currentConfig.expirationDays)) {
                if (!u.isLocked()) {
                    u.setLockReason(PredefinedLockReason.ACCOUNT_INACTIVE.getResourceKey());
                    // The lock date is the current clock time, which can be later than the run's
                    // start.
                    u.setLockDate(new Date());
                }
                u.setLocked();
                try {
                    // Saving comes first; the logs and the event follow only after a successful
                    // save.
                    currentConfig.userPersister.makeUserPersistent(u);
                    AuditLogger.log(getLogType(), "The account of user \"" + u.getName() + "\" has been locked by task " + LockInactiveAccountsTask.class.getSimpleName() +
                            " because the account has not been used since " + DATE_FORMAT.format(u.getLatestSuccessfulLogin()) +
                            " (accounts are locked after " + currentConfig.expirationDays + " days of inactivity).");
                    UserTrailLogger.log(u.getName(), "User locked because not logged in since " + DATE_FORMAT.format(u.getLatestSuccessfulLogin()) +
                            " (accounts are locked after " + currentConfig.expirationDays + " days of inactivity).");
                    // The event carries the same predefined reason that is stored on the account.
                    EventFactories.userFactory().publishUserLockedEvent(UserId.userId(u.getName()), PredefinedLockReason.ACCOUNT_INACTIVE);
                } catch (PersisterException e) {
                    // The account stays locked only in memory; no logs or event are produced, and
                    // the iteration moves on to the next user.
                    getLogger().error(getLogType(), "Error in " + getTaskName() + " while handling user \"" + u.getName() + "\" (" + e.getMessage() + "). Skipping user. ", e);
                }
            }
        }
    }

    @Override
    protected boolean shouldHandleInvalidUsers() {
        return false;
    }

    /**
     * Immutable snapshot that exposes the persister and iterator through the configuration
     * interface; handleUser reads the day count directly.
     */
    private static final class ConfigBean implements UserIteratorTaskConfiguration {
        private final UserPersister userPersister;
        private final UserIterator userIterator;
        private final long expirationDays;

        private ConfigBean(UserPersister userPersister, UserIterator userIterator, long expirationDays) {
            this.userPersister = userPersister;
            this.userIterator = userIterator;
            this.expirationDays = expirationDays;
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
