/*
 * Reports each activation step of one application by logging an ActivationState at info level,
 * with no file or other output. The identifier fixed at construction goes into every state; only a
 * failure carries a message, while the started and successful states pass null.
 */
package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.google.common.base.Preconditions;

/**
 * Supplies methods to write the activation state to the log.
 */
public class LoggingConfigActivationMessenger implements ConfigActivationMessenger {

    private static final ELogger LOG = ELoggerFactory.getLogger(LoggingConfigActivationMessenger.class);

    private final AppId applicationId;

    public LoggingConfigActivationMessenger(AppId applicationId) {
        // Rejecting null here ensures every logged state names an application.
        Preconditions.checkNotNull(applicationId, "applicationId null");

        this.applicationId = applicationId;
    }

    @Override
    public void activationStarted() {
        LOG.info(new ActivationState(applicationId, ActivationStateName.IN_PROGRESS, null));
    }

    @Override
    public void activationFailed(String message) {
        LOG.info(new ActivationState(applicationId, ActivationStateName.FAILED, message));
    }

    @Override
    public void activationSuccessful() {
        LOG.info(new ActivationState(applicationId, ActivationStateName.SUCCESS, null));
    }
}
