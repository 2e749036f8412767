/*
 * Runs an SSI credential issuance step. initialize asks the SSI service to issue a credential for
 * the configured schema with assembled attributes, stores the invitation link and QR string in the
 * step session, and records the credential ID. Callers then call pollCredentialAcceptance, which
 * goes through a PollingService over the session's acceptance cache and maps the service's
 * PENDING, SUCCESS or FAILED status to a stay, success or failure result. During user
 * self-registration the credential ID goes into flow attributes; otherwise it is saved in the
 * credential repository for the current user. Collaborators are providers, resolved on each use.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.ssi.VerifiableCredentialStepSession;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.ssi.application.configuration.step.SsiPersistedIssuanceStepConfig;
import com.taldezo.iam.ssi.application.configuration.step.SsiSelfRegistraionIssuanceStepConfig;
import com.taldezo.iam.ssi.domain.model.vc.VerifiableCredential;
import com.taldezo.iam.ssi.domain.model.vc.VerifiableCredentialId;
import com.taldezo.iam.ssi.domain.model.vc.VerifiableCredentialRepository;
import com.taldezo.iam.ssi.domain.service.SsiAttributeAssemblerService;
import com.taldezo.iam.ssi.domain.service.SsiService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * One implementation serves both the persisted and the self-registration issuance configs; the
 * only branch between them keys on the multi-flow type in persistVerifiableCredential.
 */
@LogicForConfig(value = {SsiPersistedIssuanceStepConfig.class, SsiSelfRegistraionIssuanceStepConfig.class})
public final class SsiIssuanceStepImpl implements SsiIssuanceStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(SsiIssuanceStepImpl.class);

    private final Provider<SsiService> service;
    private final Provider<SsiIssuanceStepSession> session;
    private final Provider<SsiIssuanceStepSettings> settings;
    private final PollingService<SsiIssuanceStepSession, StepResult> acceptancePolling;
    private final Provider<SsiAttributeAssemblerService> attributeAssembler;
    // The repository may be absent; only the non-self-registration path needs it, and it throws
    // NoSuchElementException there if none is bound.
    private final Provider<Optional<VerifiableCredentialRepository>> vcRepository;
    private final Provider<MultiFlowType> multiFlowType;
    private final Provider<FlowAttributeRepository> flowAttributeRepository;
    private final Provider<PrincipalInfo> principalInfo;
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    @Builder
    public SsiIssuanceStepImpl(Provider<SsiService> service,
                               Provider<SsiIssuanceStepSession> session,
                               Provider<SsiIssuanceStepSettings> settings,
                               Provider<SsiAttributeAssemblerService> attributeAssembler,
                               Provider<Optional<VerifiableCredentialRepository>> vcRepository,
                               Provider<MultiFlowType> multiFlowType,
                               Provider<FlowAttributeRepository> flowAttributeRepository,
                               Provider<PrincipalInfo> principalInfo,
                               HelpdeskLogger helpdeskLogger) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.attributeAssembler = attributeAssembler;
        this.vcRepository = vcRepository;
        this.multiFlowType = multiFlowType;
        this.flowAttributeRepository = flowAttributeRepository;
        this.principalInfo = principalInfo;
        this.helpdeskLogger = helpdeskLogger;

        // Built here because it refers to instance methods: it reads the acceptance cache from the
        // session, delegates real polls to pollCredentialAcceptanceInternal, and its third
        // function ignores its argument and yields the acceptance-required result.
        acceptancePolling = new PollingService<>(SsiIssuanceStepSession::getAcceptanceCache,
                                                 this::pollCredentialAcceptanceInternal,
                                                 s -> acceptanceRequiredResult());
    }

    @Override
    public Optional<StepSession> createSession() {
        // A fresh session has no issuance yet; initialize fills it.
        return Optional.of(SsiIssuanceStepSession.emptySession());
    }

    @Override
    public StepResult initialize() {
        // An empty result means the service could not start issuance, which ends the step with a
        // failure.
        var credentialIssuance = service.get()
                .issueCredential(settings.get().credentialSchema(), attributeAssembler.get().assembleAttributes());

        if (credentialIssuance.isEmpty()) {
            LOG.info("Credential issuance could not be started.");
            helpdeskLogger.log(currentUser(), "Credential issuance could not be started.");
            return stepResultFactory().fail(SsiIssuanceErrors.SSI_ISSUANCE_FAILED).build();
        }

        // URI.create throws IllegalArgumentException on a malformed URL; the ASCII form is what
        // gets encoded into the QR string.
        var invitationLink = URI.create(credentialIssuance.get().urlForQrCode());
        var invitationQrString = SsiUtils.generateQrAsString(invitationLink.toASCIIString());
        // The session must hold the link and QR string before acceptanceRequiredResult runs, or
        // its orElseThrow calls fail.
        session.get().credentialIssued(credentialIssuance.get(), invitationLink, invitationQrString);
        persistVerifiableCredential(credentialIssuance.get().credentialId());
        return acceptanceRequiredResult();
    }

    @Override
    public StepResult pollCredentialAcceptance(boolean queryOnly) {
        return acceptancePolling.poll(session.get(), queryOnly);
    }

    private void persistVerifiableCredential(String credentialId) {
        // Objects.equals compares the flow type without throwing on null.
        if (Objects.equals(KnownMultiFlowType.USER_SELF_REG, multiFlowType.get())) {
            // String.format runs eagerly, so even this debug line needs currentUser to succeed and
            // hence a known identity.
            LOG.debug(String.format(
                    "Writing verifiable credential %s for user %s to session during self registration. " +
                            "It needs to be persisted by an insertion handler after the user is created.",
                    credentialId, currentUser()));
            // Stores only the credential ID as a flow attribute rather than a repository record.
            flowAttributeRepository.get().putOrMergeAttribute(new VerifiableCredentialStepSession(credentialId));
        } else {
            LOG.debug(String.format("Persisting verifiable credential %s for user %s", credentialId, currentUser()));
            // Requires a bound repository; an empty Optional throws NoSuchElementException.
            vcRepository.get().orElseThrow()
                    .save(new VerifiableCredential(VerifiableCredentialId.verifiableCredentialId(credentialId),
                            currentUser()));
        }
    }

    private UserId currentUser() {
        // Throws NoSuchElementException when the principal has no known identity, which affects
        // every logging and persisting call that uses it.
        return principalInfo.get().getKnownIdentity().orElseThrow().id();
    }

    private StepResult pollCredentialAcceptanceInternal(SsiIssuanceStepSession stepSession) {
        // Polling before initialize returns an unexpected-call failure instead of throwing on the
        // empty session.
        if (stepSession.getIssuanceSession().isEmpty()) {
            return stepResultFactory()
                    .failDueToUnexpectedCall("Tried to poll credential acceptance, but credential has not been issued.")
                    .build();
        }
        // A switch expression must cover every status constant, so adding one to the enum needs a
        // case here.
        return switch (service.get().pollIssuanceStatus(stepSession.getIssuanceSession().orElseThrow())) {
            // Still waiting: the step stays and resends the invitation attributes.
            case PENDING -> acceptanceRequiredResult();
            case SUCCESS -> {
                LOG.info("Successfully issued credential.");
                helpdeskLogger.log(currentUser(), "User accepted credential in wallet");
                yield stepResultFactory().success().build();
            }
            case FAILED -> {
                LOG.info("Failed to issue credential.");
                helpdeskLogger.log(currentUser(), "Credential issuance failed.");
                yield stepResultFactory().fail(SsiIssuanceErrors.SSI_ISSUANCE_FAILED).build();
            }
        };
    }

    private StepResult acceptanceRequiredResult() {
        // Both orElseThrow calls assume initialize already stored the link and QR string; this
        // result is also what the polling fallback returns.
        return SsiUtils.addInvitationAttributes(
                stepResultFactory().stay(SsiIssuanceActions.SSI_CREDENTIAL_ACCEPTANCE_REQUIRED),
                session.get().getInvitationLink().orElseThrow(),
                session.get().getInvitationQrCode().orElseThrow());
    }

    @Override
    public String getDescription() {
        return "SSI Issuance Step";
    }
}
