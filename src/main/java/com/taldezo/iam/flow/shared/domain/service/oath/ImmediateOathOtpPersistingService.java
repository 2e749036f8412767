/*
 * Stores an activated OATH OTP credential right away. The credential is written through the
 * CredentialPersister under the user id's string value. After that, a "new secret activated" event
 * is published and a helpdesk log entry is written. Because the write comes first, a
 * PersisterException from it propagates to the caller, and neither the event nor the helpdesk
 * entry is produced.
 */
package com.taldezo.iam.flow.shared.domain.service.oath;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.domain.model.event.OathOtpDeviceActivatedEventFactory;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Implementation of {@link OathOtpPersistingService}, that immediately persists the given data.
 */
public class ImmediateOathOtpPersistingService implements OathOtpPersistingService {
    private static final ELogger LOG = ELoggerFactory.getLogger(ImmediateOathOtpPersistingService.class);

    private final Provider<CredentialPersister> credentialPersister;
    private final Provider<OathOtpDeviceActivatedEventFactory> eventFactory;
    private final Provider<HelpdeskLogger> helpdeskLogger;

    @Inject
    public ImmediateOathOtpPersistingService(Provider<CredentialPersister> credentialPersister, Provider<OathOtpDeviceActivatedEventFactory> eventFactory,
                                             Provider<HelpdeskLogger> helpdeskLogger) {
        this.credentialPersister = credentialPersister;
        this.eventFactory = eventFactory;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public void persist(UserId userId, CredentialBean credential) throws PersisterException {
        // The user id is quoted via LogUtil.logSafeQuote for the log line.
        LOG.info("Persisting OATH OTP shared secret for user %s.".formatted(LogUtil.logSafeQuote(userId)));

        // The persister is keyed by the plain string value of the UserId, not by the UserId
        // object.
        credentialPersister.get().makeCredentialPersistent(userId.getValue(), credential);

        // Published only after the write returned normally, so the event reflects a stored
        // credential.
        eventFactory.get().publishOathOtpNewSecretActivatedEvent(userId);
        // The helpdesk entry is recorded against the same user id as the stored credential.
        helpdeskLogger.get().log(userId, "A new OATH OTP device has been registered.");
    }
}
