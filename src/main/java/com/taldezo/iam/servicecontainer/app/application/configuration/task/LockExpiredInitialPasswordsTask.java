/*
 * Locks accounts whose forced-change password has been left unchanged too long. The base iterator
 * task gets a ConfigBean snapshot of the plugin properties from getTaskConfiguration. It passes
 * that snapshot and the run's start time to handleUser for each account. handleUser treats an
 * unlocked account with the change flag set and a generation date as holding an initial password,
 * and compares that date's age with the configured days. When the limit is reached it marks the
 * account locked, optionally deletes the password, persists the account and writes audit and
 * user-trail entries. A failed save is logged and only that account is skipped.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(description = "Server task that checks all users for too old initial passwords." +
        "<p>If a user account satisfies all of the following conditions, it is locked:" +
        "<ul>" +
        "\t<li>The account is not marked invalid</li>" +
        "\t<li>The account is not locked</li>" +
        "\t<li>A password change is enforced</li>" +
        "\t<li>The generation date of the password is not null and older than the "+
        "<prop>initial-password-validity-period</prop> (as specified by the configuration of this plugin.</li>" +
        "</ul>" +
        "</p>" +
        "<p>" +
        "<b>Note:</b> This task determines whether a password is an initial password based only on the facts" +
        " that the password change flag is set and that there is a password generation date/time. Thus, setting the" +
        " password change flag to true and not changing an \"old\" generation date may result in the account being" +
        " locked by this task." +
        "</p>")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LockExpiredInitialPasswordsTask extends AbstractUserIteratorTask {
    private static final ELogger LOG = ELoggerFactory.getLogger(LockExpiredInitialPasswordsTask.class);
    /**
     * FastDateFormat is thread-safe, so this one shared instance formats every date in the log
     * messages.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");
    private static final long DEFAULT_INITIAL_PASSWORD_DAYS = 40L;

    @PluginProperty(description = "User persister plugin used to read user account data and lock it if necessary.",
            optional = false)
    private UserPersister userPersister;
    @PluginProperty(description = "The user iterator plugin used to iterate over all users." +
            "<br/>Usually this is the same as the " + "\"User Persister\".", optional = false)
    private UserIterator userIterator;
    /**
     * Converted to milliseconds for the age comparison; the annotation rejects values below one.
     */
    @LongProperty(
            description = "Number of days an initial password is considered valid before it is locked.",
            optional = false,
            minValue = 1L,
            exampleValues = {40L})
    private long passwordValidityDays;

    /**
     * Applied only to accounts this task actually locks.
     */
    @BooleanProperty(description = "If enabled, the password is deleted if the account is locked.",
            optional = true,
            defaultValue = "true")
    private boolean deletePassword;

    @Override
    protected ELogger getLogger() {
        return LOG;
    }

    @Override
    protected ConfigBean getTaskConfiguration() {
        // Builds a fresh snapshot of the current property values on each call, so one handleUser
        // call works with a consistent set of values.
        return new ConfigBean(userPersister, userIterator, passwordValidityDays, deletePassword);
    }

    @Override
    protected void handleUser(final AuthUserBean user, UserIteratorTaskConfiguration c, long startTime) {
        // The cast relies on c being the ConfigBean produced by getTaskConfiguration.
        ConfigBean currentConfig = (ConfigBean)c;

        LOG.debug("User " + LogUtil.quote(user.getName()) + ": locked=" + user.isLocked() +
                " pwd-change-forced=" + user.isPasswordChangeForced() +
                " pwd-gen-date=" + user.getPasswordGenerationDate());

        // An initial password is recognised only by the forced-change flag together with a
        // non-null generation date; accounts that are already locked are left alone.
        if (!user.isLocked() &&
             (user.isPasswordChangeForced() &&
              user.getPasswordGenerationDate() != null)) {

            // Age is measured from the run's start time rather than the current clock, so every
            // account in one run is judged against the same instant.
            long diffMillis = startTime - user.getPasswordGenerationDate().getTime();
            // Example: with 40 days the limit is 3,456,000,000 ms, and a password generated
            // exactly 40 days before the start is locked because the comparison is inclusive.
            boolean locking = diffMillis >= TimeUnit.DAYS.toMillis(currentConfig.passwordValidityDays);

            LOG.debug("User " + LogUtil.quote(user.getName()) + " has not changed generated password since " +
                               TimeUnit.MILLISECONDS.toHours(diffMillis) + " hours. " +
                               (locking ? "Locking user." : "Not locking user."));

            if (locking) {
                if (!user.isLocked()) {
                    // The lock date is the current clock time, not the run's start time.
                    user.setLockReason(PredefinedLockReason.INITIAL_PASSWORD_EXPIRED.getResourceKey());
                    user.setLockDate(new Date());
                }
                user.setLocked();
                if (currentConfig.deletePassword) {
                    user.deletePassword();
                }
                try {
                    // Saving comes first, so audit and trail entries are written only for locks
                    // that were stored.
                    currentConfig.userPersister.makeUserPersistent(user);
                    // The valid-until time is the generation date plus the validity days,
                    // converted to milliseconds.
                    String lockDetailMessage =
                            "The password has been generated on " + DATE_FORMAT.format(
                                    user.getPasswordGenerationDate()) + " and is considered valid until "
                                    + DATE_FORMAT.format(new Date(user.getPasswordGenerationDate().getTime() +
                                            TimeUnit.DAYS.toMillis(currentConfig.passwordValidityDays)));
                    AuditLogger.log(LogTypes.SERVER_INFO_SYS,
                            "The account of user " + LogUtil.quote(user.getName()) +
                                    " has been locked by task " + getTaskName() +
                                    " because the initial password has expired. " + lockDetailMessage);
                    UserTrailLogger.log(user.getName(), "User locked because initial password expired. " + lockDetailMessage);
                } catch (PersisterException e) {
                    // The in-memory account stays marked locked, but nothing is saved or logged
                    // for it and the iteration moves on to the next user.
                    getLogger().warn(getLogType(), "Error in " + getTaskName() + " while handling user " +
                            LogUtil.quote(user.getName()) + " (" + e.getMessage() + "). Skipping user. ", e);
                }
            }
        }
    }

    @Override
    protected boolean shouldHandleInvalidUsers() {
        // Returns false to declare that accounts marked invalid are not processed.
        return false;
    }

    /**
     * Immutable copy of the properties; the Lombok getters supply the persister and iterator
     * accessors that the configuration interface requires.
     */
    @AllArgsConstructor
    @Getter
    private static final class ConfigBean  implements UserIteratorTaskConfiguration {
        private final UserPersister userPersister;
        private final UserIterator userIterator;
        private final long passwordValidityDays;
        private final boolean deletePassword;

    }


}
