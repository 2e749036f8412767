/*
 * Runs an SSI proof verification step. initialize asks SsiService for a proof request, turns its
 * QR URL into an invitation link and QR image, and records both in the step session. It then
 * returns a stay result carrying them. pollProofVerification hands the session to a
 * PollingService, which is built around the verification cache and uses pollVerificationInternal
 * to query the proof status. That status becomes success, stay or failure. Verified attributes are
 * merged into the flow attribute repository, and their keys go to the helpdesk log when the user
 * is known.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.ssi.application.configuration.step.SsiVerificationStepConfig;
import com.taldezo.iam.ssi.domain.model.SsiPollingStatus;
import com.taldezo.iam.ssi.domain.model.SsiVerificationSession;
import com.taldezo.iam.ssi.domain.model.SsiVerifiedData;
import com.taldezo.iam.ssi.domain.model.attribute.SsiVerificationData;
import com.taldezo.iam.ssi.domain.service.SsiService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

@LogicForConfig(SsiVerificationStepConfig.class)
public final class SsiVerificationStepImpl implements SsiVerificationStep {
    private static final ELogger LOG = ELoggerFactory.getLogger(SsiVerificationStepImpl.class);

    /**
     * Collaborators are held as Providers and resolved through get() each time they are used, not
     * at construction.
     */
    private final Provider<SsiService> service;
    private final Provider<SsiVerificationStepSession> session;
    private final Provider<SsiVerificationStepSettings> settings;
    private final Provider<FlowAttributeRepository> attributes;
    private final PollingService<SsiVerificationStepSession, StepResult> verificationPolling;
    private final Provider<PrincipalInfo> user;
    private final HelpdeskLogger helpdeskLogger;


    @Inject
    public SsiVerificationStepImpl(Provider<SsiService> service, Provider<SsiVerificationStepSession> session,
                                   Provider<SsiVerificationStepSettings> settings,
                                   Provider<FlowAttributeRepository> attributes, Provider<PrincipalInfo> user,
                                   HelpdeskLogger helpdeskLogger) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.attributes = attributes;
        this.user = user;
        this.helpdeskLogger = helpdeskLogger;
        // The polling service reads the cache through getVerificationCache and queries through
        // pollVerificationInternal. Its third function ignores its argument and returns the stay
        // result with the invitation attributes.
        this.verificationPolling = new PollingService<>(SsiVerificationStepSession::getVerificationCache,
                this::pollVerificationInternal, (s) -> verificationRequiredResult());
    }

    @Override
    public Optional<StepSession> createSession() {
        return Optional.of(SsiVerificationStepSession.emptySession());
    }

    @Override
    public StepResult pollProofVerification(boolean queryOnly) {
        // Resolves the current step session and passes it, with queryOnly, to the polling service,
        // which decides what queryOnly changes.
        return verificationPolling.poll(session.get(), queryOnly);
    }

    private StepResult pollVerificationInternal(SsiVerificationStepSession session) {
        // Polling before initialize has stored a proof request is treated as an unexpected call,
        // and it fails without contacting the service.
        if (session.getVerificationSession().isEmpty()) {
            return stepResultFactory().failDueToUnexpectedCall(
                    "Tried to poll proof verification, but proof has not been requested.").build();
        }

        Result<SsiVerifiedData, SsiPollingStatus> ssiVerifiedData =
                service.get().pollProofStatus(session.getVerificationSession().orElseThrow(),
                        settings.get().parameters());

        // A present value means the proof was verified. The map from provider keys to values is
        // merged into the flow attributes as SsiVerificationData. Only the key set, not the
        // values, is written to the helpdesk log.
        if (ssiVerifiedData.isPresent()) {
            LOG.info("Successfully verified presentation.");
            Map<String, String> receivedAttributes = ssiVerifiedData.get().providerKeysToValues();
            attributes.get().putOrMergeAttribute(new SsiVerificationData(receivedAttributes));
            String info = "Received verified attributes %s";
            currentUser().ifPresent(
                    currentUser -> helpdeskLogger.log(currentUser, info, receivedAttributes.keySet()));
            return stepResultFactory().success().build();
        } else {
            // The failure side carries the polling status. PENDING keeps the user on the
            // invitation, and FAILED ends the step with SSI_VERIFICATION_FAILED. SUCCESS without a
            // value is treated as an illegal state.
            return switch (ssiVerifiedData.getFailure()) {
                case PENDING -> verificationRequiredResult();
                case FAILED -> {
                    LOG.info("Failed to verify presentation.");
                    currentUser().ifPresent(
                            currentUser -> helpdeskLogger.log(currentUser, "Failed to verify presentation."));
                    yield stepResultFactory().fail(SsiVerificationErrors.SSI_VERIFICATION_FAILED).build();
                }
                case SUCCESS -> throw new IllegalStateException("not possible");
            };
        }
    }

    /**
     * Needs the invitation link and QR code to be in the session already. If proofRequested has
     * not stored them, orElseThrow throws NoSuchElementException.
     */
    private StepResult verificationRequiredResult() {
        return SsiUtils.addInvitationAttributes(
                stepResultFactory() //
                        .stay(SsiVerificationActions.SSI_PROOF_VERIFICATION_REQUIRED),
                session.get().getInvitationLink().orElseThrow(),
                session.get().getInvitationQrCode().orElseThrow());
    }

    @Override
    public String getDescription() {
        return "SSI Verification Step";
    }

    @Override
    public StepResult initialize() {
        // An empty result means no proof request exists, so the step fails at once and the session
        // keeps no invitation.
        Optional<SsiVerificationSession> verificationSession =
                service.get().initiateProofRequest(settings.get().parameters());
        if (verificationSession.isEmpty()) {
            LOG.info("The verification proof request could not be initiated.");
            return stepResultFactory().fail(SsiVerificationErrors.SSI_VERIFICATION_FAILED).build();
        }

        // URI.create throws IllegalArgumentException on text that is not a valid URI. The QR image
        // encodes the ASCII form of the link. The session must be updated before
        // verificationRequiredResult reads the link and QR code back.
        URI invitationLink = URI.create(verificationSession.get().urlForQrCode());
        String invitationQrString = SsiUtils.generateQrAsString(invitationLink.toASCIIString());
        session.get().proofRequested(verificationSession.get(), invitationLink, invitationQrString);
        return verificationRequiredResult();
    }

    /**
     * Empty when the principal has no known identity, and then both helpdesk log calls are
     * skipped.
     */
    private Optional<UserId> currentUser() {
        return user.get().getKnownIdentity().map(UserIdentity::id);
    }
}
