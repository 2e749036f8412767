/*
 * Appends the representer's id to a log message while the current principal is being represented,
 * and returns the message unchanged otherwise. The principal is fetched from the provider on every
 * call, so the decision follows whichever session is current at logging time.
 */
package com.taldezo.iam.login.rest.infrastructure.logger;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.RepresenterId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.log.processor.LogMessageProcessor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * LogMessageProcessor to supply all log messages with additional representation info only if a representation session is active,
 * other than a normal, non-impersonating authentication session, which has no representation info.
 */
public final class RepresentationLogMessageProcessor implements LogMessageProcessor {

    /**
     * Takes the quoted representer id as its only argument and is appended after the message, so
     * the original text stays first.
     */
    private static final String REPRESENTER_SUFFIX_TEMPLATE = " - [represented by %s]";

    private final Provider<PrincipalInfo> principalInfo;

    @Inject
    public RepresentationLogMessageProcessor(Provider<PrincipalInfo> principalInfo) {
        this.principalInfo = principalInfo;
    }

    @Override
    public String adaptLogMessage(String logMessage) {
        // Yields the original message when there is no known identity or the identity has no
        // representer id; adapt runs only when both are present.
        return principalInfo.get()
                .getKnownIdentity()
                .flatMap(UserIdentity::representerId)
                .map(representerId -> adapt(logMessage, representerId))
                .orElse(logMessage);
    }

    private String adapt(String originalLogMessage, RepresenterId representerId) {
        // Example: "Password changed" with a representer becomes "Password changed - [represented
        // by " followed by the quoted id and "]".
        String representerSuffix = String.format(REPRESENTER_SUFFIX_TEMPLATE, LogUtil.quote(representerId.value()));
        return originalLogMessage + representerSuffix;
    }
}
