/*
 * Defers storing an activated OATH OTP credential. The OTP data is decoded from the credential's
 * current string data and placed in the flow attribute repository as an
 * OathOtpActivationStepSession. A later step in the flow can then persist it. Nothing is written
 * to the credential store here, and no event or helpdesk entry is produced, unlike the immediate
 * variant.
 */
package com.taldezo.iam.flow.shared.domain.service.oath;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivationStepSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Implementation of {@link OathOtpPersistingService}, that saves data in the
 * {@link FlowAttributeRepository} for persisting it in a later step.
 */
public class FlowAttributeOathOtpPersistingService implements OathOtpPersistingService {
    private static final ELogger LOG = ELoggerFactory.getLogger(FlowAttributeOathOtpPersistingService.class);

    private final Provider<FlowAttributeRepository> flowAttributeRepository;

    @Inject
    public FlowAttributeOathOtpPersistingService(Provider<FlowAttributeRepository> repository) {
        this.flowAttributeRepository = repository;
    }

    @Override
    public void persist(UserId userId, CredentialBean credential) throws PersisterException {
        // The user id is passed through LogUtil.logSafeQuote before it goes into the log message.
        LOG.info("Saving OATH OTP data for user %s to persist in the persisting step."
                .formatted(LogUtil.logSafeQuote(userId)));

        // Requires the credential's current data to hold a serialized OtpCredBeanData string, as
        // produced when the secret was generated or loaded.
        OtpCredBeanData data = OtpCredBeanData.deserialize(credential.getInitializedCurrent().getStringData());
        // The decoded data is wrapped as the activation step session attribute and handed to
        // putOrMergeAttribute on the repository of the current flow.
        flowAttributeRepository.get().putOrMergeAttribute(OathOtpActivationStepSession.oathOtpActivationStepSession(data));
    }
}
