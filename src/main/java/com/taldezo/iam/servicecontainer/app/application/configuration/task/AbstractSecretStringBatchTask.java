package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.renderer.CredentialSecretGenerator;
import com.taldezo.iam.core.misc.renderer.UserCredentialBean;
import com.taldezo.iam.core.misc.util.password.generator.PasswordRendererException;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.core.misc.util.report.aggregation.AggregateReport;
import com.taldezo.iam.core.misc.util.report.aggregation.ReportData;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.token.TokenCleanup;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Task that iterates over all users and generates a new secret for all users for which this was requested.
 */
public abstract class AbstractSecretStringBatchTask extends AbstractTask implements TaskConfig {
    private static final long HOURS_PER_DAY = 24;
    private static final long MINUTES_PER_HOUR = 60;
    private static final long SECONDS_PER_MINUTE = 60;
    private static final long MILLIS_PER_SECOND = 1000;
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");
    private static final ELogger LOG = ELoggerFactory.getLogger(AbstractSecretStringBatchTask.class);

    @LongProperty(description = "In order to avoid sending more than one credential to a user at the same time, " +
            "this task inspects the delivery times of other credentials of the same user. The value of " +
            "this property indicates the minimum number of days between the latest delivery of another token " +
            "and the generation of a secret." +
            "<p>Setting this property to zero (0) disables this feature. </p>",
            optional = true,
            minValue = 0,
            maxValue = Long.MAX_VALUE,
            exampleValues = { 0, 3, 5 },
            defaultValue = 0)
    private long deliverySecurityGapDays;
    @PluginProperty(description = "Optional property to describe an aggregate report over all generated reports in a batch." +
            " If none is configured, no aggregate report will be generated.",
            optional = true)
    private AggregateReport aggregateReport;
    @PluginProperty(description = "Allows the configuration of settings for the generation of the credential secret reports.",
            optional = false)
    private CredentialSecretGenerator credentialSecretGenerator;
    @PluginListProperty(description = "Allows the configuration of settings to remove tokens during the batch task.",
            optional = true)
    private List<TokenCleanup> tokenCleanupConfigs;
    private ConfigBean config;

    /**
     * Constructor.
     *
     * @param deliverySecurityGapDays the minimum number of days between the delivery of another credential and the generation of a secret
     * @param aggregateReport the report which is created in addition to the individual reports
     * @param credentialSecretGenerator provides functionality to render secret into reports
     * @param tokenCleanupConfigs configs for removing auth tokens/session data of users during this task
     */
    protected AbstractSecretStringBatchTask(final long deliverySecurityGapDays,
            final AggregateReport aggregateReport, final CredentialSecretGenerator credentialSecretGenerator,
            final List<TokenCleanup> tokenCleanupConfigs) {
        this.deliverySecurityGapDays = deliverySecurityGapDays;
        this.aggregateReport = aggregateReport;
        this.credentialSecretGenerator = credentialSecretGenerator;
        this.tokenCleanupConfigs = tokenCleanupConfigs;
    }

    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        final ConfigBean cb = new ConfigBean();
        synchronized (cb) {
            if (deliverySecurityGapDays == 0) {
                cb.deliverySecurityGapMillis = 0;
            }
            else {
                // The day count is converted to milliseconds, e.g. 3 days = 3 * 24 * 60 * 60 *
                // 1000 = 259,200,000 ms. Zero disables the gap check, because handleUid only
                // checks when the gap is greater than 0.
                cb.deliverySecurityGapMillis = deliverySecurityGapDays * HOURS_PER_DAY * MINUTES_PER_HOUR *
                        SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
            }

            cb.isHashValueBinary = credentialSecretGenerator.isHashValueBinary();
            // The bean is assigned only after all its fields are set, so a run that snapshots
            // config never sees a partly filled bean.
            config = cb;
        }
    }

    @VisibleForTesting
    void setCredentialSecretGenerator(final CredentialSecretGenerator credentialSecretGenerator) {
        this.credentialSecretGenerator = credentialSecretGenerator;
    }

    @VisibleForTesting
    void setTokenCleanupConfigs(final List<TokenCleanup> tokenCleanupConfigs) {
        this.tokenCleanupConfigs = tokenCleanupConfigs;
    }

    protected CredentialSecretGenerator getCredentialSecretGenerator() {
        return credentialSecretGenerator;
    }

    @Override
    public void executeInternal() throws RuntimeException {
        // One timestamp is used for the whole run. It is passed as now to every handleUid call,
        // for both the gap check and report rendering.
        final long startTime = System.currentTimeMillis();
        final List<ReportData> reports = Lists.newArrayList();

        // A reactivation during the run replaces the config field. This run keeps using the bean
        // read here for every user.
        final ConfigBean currentConfig = config; //save current config for duration of batch task

        // if we ever want to enable partial execution handling,
        // we need to store the core.misc.persistency.Cursor, in order to
        // remember which user we already handled.
        try {
            LOG.info(getLogType(), "Password batch task starts.");

            List<String> uids;
            try {
                LOG.debug("Getting all user ids for Password batch task");
                uids = getAllUserIds();
            } catch (final PersisterException e) {
                LOG.error(getLogType(), "Error getting all user ids. Aborting batch job.");
                throw new RuntimeException("Error getting all user ids. Aborting batch job.", e);
            }

            int numOfUsers = uids.size();
            int numOfHandled = 0;

            LOG.debug("Found " + numOfUsers + " user ids for password batch task");

            for (final String uid : uids) {
                if (checkShouldStop()) {
                    LOG.info(getLogType(), "Password batch task ends incomplete, because of a " +
                            "please-stop request. progress = " + getProgressPercentage() + "% (" +
                            numOfHandled +
                            " of " + numOfUsers + " users completed.");
                    // Returning from inside the try still runs the finally block, so an aggregate
                    // report is written for the users handled before the stop.
                    return;
                }

                try {
                    final Optional<ReportData> reportData = handleUid(currentConfig, uid, startTime);
                    reportData.ifPresent(reports::add);
                } catch (final PersisterException e) {
                    // A persister failure skips only this user. The loop goes on, and the user
                    // still counts toward progress.
                    LOG.error(getLogType(),
                            "Error in Password batch task while handling uid \"" + uid + "\" (" + e.getMessage() +
                                    "). Skipping tan user. ", e);
                }
                numOfHandled++;
                // This is integer division, e.g. 1 of 3 users gives 33. The loop body only runs
                // when numOfUsers is at least 1, so there is no division by zero.
                setProgressPercentage(numOfHandled * 100 / numOfUsers);
            }

            // Also covers an empty uid list, where the loop never sets progress.
            setProgressPercentage(100);
        }
        finally {
            try {
                // The finally block runs even when the user-id lookup threw. In that case reports
                // is empty and nothing is written. Checked rendering failures are only logged, so
                // they do not replace an exception already leaving the try block.
                handleAggregateReport(reports);
            }
            catch (ReportRendererException e) {
                LOG.error(getLogType(), "Error in Password batch task while rendering aggregate report (" +
                        e.getMessage() + ").", e);
            }
            catch (IOException e) {
                LOG.error(getLogType(), "Error in Password batch task while generating aggregate report (" +
                        e.getMessage() + ").", e);
            }
        }
    }

    private void handleAggregateReport(final List<ReportData> reports) throws ReportRendererException, IOException {
        // Without a configured aggregate report, or when no secret was generated in this run, no
        // aggregate file is written.
        if ((aggregateReport == null) || (reports == null) || reports.isEmpty()) {
            return;
        }

        // The aggregate is rendered in memory first, then written by the secret generator under
        // the file name from the aggregate report.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        aggregateReport.renderReport(reports, bos);
        credentialSecretGenerator.writeToFile(bos, aggregateReport.generateFileName());
    }

    /**
     * Gets a list of all uids.
     *
     * @return a List of all uids.
     * @throws PersisterException in case of an error accessing the database.
     */
    protected abstract List<String> getAllUserIds() throws PersisterException;

    /**
     * Handles a uid
     *
     * @param currentConfig current task config
     * @param uid the uid to handle
     * @param now                     point of time the batch run started
     * @throws PersisterException in case of a persister error
     * @return an optional ReportData, if a password was generated
     */
    @VisibleForTesting
    Optional<ReportData> handleUid(final ConfigBean currentConfig, final String uid, final long now)
            throws PersisterException {

        UserCredentialBean userBean;
        try {
            // A null uid throws NullPointerException, which none of the catch blocks in this
            // method handle.
            Objects.requireNonNull(uid);
            try {
                userBean = getUserCredentialData(uid);
            }
            catch (NotFoundException e) {
                LOG.warn(getLogType(), "The user/credential with uid \"" + uid + "\" could not be found in the batch job. " +
                        "User might have been deleted during batch job. Skipping this user");
                // A user removed between listing and loading is skipped with a warning rather than
                // failing the batch.
                return Optional.empty();
            }

            if (userBean.isInvalid()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Skipping user structure with uid \"" + uid + "\" in batch task because: user is invalid");
                }
                return Optional.empty();
            }

            // check if the password should be delivered
            boolean generateNewSecret = false;

            if (userBean.getOrderFlag()) // has password been ordered
            {
                AuditLogger.log(AbstractSecretStringBatchTask.class, getLogType(), "Planning to generate new secret for user with uid \"" + uid +
                        "\" because order-flag is set");
                generateNewSecret = true;
            }

            if (generateNewSecret) {
                // check delivery dates of tokens
                final Date[] otherCredentialsDeliveryDates = userBean.getOtherCredentialsDeliveryDates();
                // The gap check only applies when the gap is positive and at least one delivery
                // date exists. Null dates in the array are ignored below.
                if ((currentConfig.getDeliverySecurityGapMillis() > 0) &&
                        (otherCredentialsDeliveryDates != null) &&
                        (otherCredentialsDeliveryDates.length > 0)) {

                    for (final Date otherDate : otherCredentialsDeliveryDates) {
                        if ((otherDate != null) &&
                                ((otherDate.getTime() + currentConfig.getDeliverySecurityGapMillis()) > now)) {
                            AuditLogger.log(AbstractSecretStringBatchTask.class, getLogType(),
                                    "Not generating new secret for user with uid  \"" + uid +
                                    "\" because the delivery date of some other credential (" +
                                    DATE_FORMAT.format(otherDate) +
                                    ") is too close (Delivery Security Gap)");
                            generateNewSecret = false;
                            break;
                        }
                    }
                }
            }

            if (generateNewSecret) {
                // This second stop check comes just before rendering. Stopping here leaves the
                // order flag set, so the user is retried next run instead of possibly receiving
                // two secrets.
                if (checkShouldStop()) {
                    // in this case, we do not log the password, because we cannot keep track
                    // which password we already handled. this would lead to certain users
                    // getting multiple passwords.

                    return Optional.empty();
                }

                // Rendering comes before resetOrder and store. If rendering throws
                // PasswordRendererException, the order flag is never cleared or stored, so the
                // user is picked up again on a later run.
                final ReportData reportData = credentialSecretGenerator.renderSecretToReport(userBean, now);
                userBean.resetOrder();
                userBean.store();
                //after generating a new secret for a user, automatically delete his SSO session/tokens
                //depending on plugin config
                handleSessionCleanup(uid);
                return Optional.of(reportData);
            }
        }
        catch (final PasswordRendererException e) {
            LOG.warn(getLogType(),
                    "Error rendering password for uid \"" + uid + "\". Password not generated or rendered.", e);
        }
        catch (final IOException e) {
            LOG.warn(getLogType(), "Error storing rendered password for uid \"" + uid +
                    "\". Password not generated or rendered.", e);
        }

        // Also reached when no order flag was set or the delivery gap blocked generation.
        return Optional.empty();
    }

    /**
     * Authentication Sessions et al stored for uid will be revoked
     *
     * @param uid the uid of the user
     */
    @VisibleForTesting
    void handleSessionCleanup(final String uid) {
        // Every configured cleanup is notified of a password change for this user, in list order.
        tokenCleanupConfigs.forEach(t -> t.handlePasswordChange(UserId.userId(uid)));
    }

    /**
     * Returns some data to the iternal bean of a user.
     *
     * @param uid the uid of the user we're currently handling
     * @return an internal bean object
     * @throws PersisterException in case of a persister error
     */
    protected abstract UserCredentialBean getUserCredentialData(final String uid) throws PersisterException;

    public ConfigBean getConfig() {
        return config;
    }

    /**
     * @see Task#getThreadName()
     */
    @Override
    public String getThreadName() {
        return AbstractSecretStringBatchTask.class.getSimpleName();
    }

    @Override
    public Task getLogic() {
        return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public AbstractSecretStringBatchTask() {
    }

    /**
     * Holds the current configuration of this task. Each time the container is (re)started, or the task
     * configuration is changed during run-time, a new configuration bean is created.
     */
    protected static class ConfigBean {
        private CredentialPersister credentialPersister;
        /**
         * Zero means the delivery gap check is switched off.
         */
        private long deliverySecurityGapMillis;
        private boolean isHashValueBinary;

        /**
         * Sets the credential persister during the current setup phase.
         *
         * @param credentialPersister the persister
         */
        protected void setCredentialPersister(final CredentialPersister credentialPersister) {
            this.credentialPersister = credentialPersister;
        }

        /**
         * Sets the delivery security gap in milliseconds during the current setup phase.
         *
         * @param deliverySecurityGapMillis number of milliseconds
         */
        protected void setDeliverySecurityGapMillis(final long deliverySecurityGapMillis) {
            this.deliverySecurityGapMillis = deliverySecurityGapMillis;
        }

        /**
         * Set whether the hased value in the report is binary.
         *
         * @param hashValueBinary True if the hashed value in the report should be binary.
         */
        protected void setHashValueBinary(final boolean hashValueBinary) {
            isHashValueBinary = hashValueBinary;
        }

        protected long getDeliverySecurityGapMillis() {
            return deliverySecurityGapMillis;
        }

        protected CredentialPersister getCredentialPersister() {
            return credentialPersister;
        }

        protected boolean isHashValueBinary() {
            return isHashValueBinary;
        }
    }
}
