/*
 * Loads the Airlock 2FA auth token id stored in the current flow's attributes and decodes it,
 * reporting each problem as a Result failure instead of throwing. The encoded value is read from
 * an AuthTokenIdAttribute and passed to the coder. A missing attribute yields NOT_PRESENT, and a
 * value the coder cannot decode yields INVALID_FORMAT.
 */
package com.taldezo.iam.transactionapproval.infrastructure.rest;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoder;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalAuthTokenIdService;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class Airlock2FATransactionApprovalAuthTokenIdServiceImpl implements Airlock2FAApprovalAuthTokenIdService {

    private static final ELogger LOG =
            ELoggerFactory.getLogger(Airlock2FATransactionApprovalAuthTokenIdServiceImpl.class);

    /**
     * Both collaborators are resolved through their Providers inside loadAuthTokenId on each call,
     * not at construction.
     */
    private final Provider<Airlock2FAAuthTokenIdCoder> coder;
    private final Provider<FlowAttributeRepository> flowAttributes;

    @Inject
    public Airlock2FATransactionApprovalAuthTokenIdServiceImpl(
            Provider<Airlock2FAAuthTokenIdCoder> coder,
            Provider<FlowAttributeRepository> flowAttributes) {
        this.coder = coder;
        this.flowAttributes = flowAttributes;
    }

    @Override
    public Result<Airlock2FAAuthTokenId, Airlock2FAAuthTokenIdFailure> loadAuthTokenId() {
        // Absence is expected rather than exceptional, so an empty lookup becomes a failure result
        // instead of an error.
        var attribute = flowAttributes.get().tryGetAttribute(AuthTokenIdAttribute.class);
        if (attribute.isEmpty()) {
            return Result.failure(Airlock2FAAuthTokenIdFailure.NOT_PRESENT);
        }

        String encodedAuthTokenId = attribute.get()
                .getAuthTokenId();
        var authTokenId = coder.get()
                .decode(encodedAuthTokenId);
        // An empty decode result is treated as INVALID_FORMAT. The raw encoded value is written to
        // the info log so the rejected input can be traced.
        if (authTokenId.isEmpty()) {
            LOG.info("Used device info could not be decoded (wrong format or unknown login factor): "
                    + encodedAuthTokenId);
            return Result.failure(Airlock2FAAuthTokenIdFailure.INVALID_FORMAT);
        }

        LOG.debug("Loaded used factor and device from Auth Token ID: " + authTokenId.get());
        // Reached only when the attribute exists and decodes successfully.
        return Result.result(authTokenId.get());
    }

}
