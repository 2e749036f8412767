/*
 * Identifies the user behind an SSO ticket during an authentication flow and reports the outcome
 * as a token-factor step result. initialize extracts the ticket through the ticket service and
 * looks up the ticket's username. It then branches in order: a username mismatch asks for a
 * username, a failed identification fails the step, a representer produces a represented identity,
 * an already authenticated session user can be reused, and otherwise the ticket's roles and
 * context data are stored once per flow session. Successful results carry the identity plus tags
 * from the tag extractors; the signing and helpdesk loggers record the outcomes.
 */
package com.taldezo.iam.authentication.domain.model.sso;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.application.configuration.sso.SsoTicketIdentifyingStepConfigBase;
import com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.sso.SsoTicketStepSettings;
import com.taldezo.iam.common.domain.service.sso.SsoTicketService;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A flow step that verifies an SSO ticket and informs the flow about the identified user.
 */
@LogicForConfig(SsoTicketIdentifyingStepConfigBase.class)
public final class SsoTicketIdentifyingStepImpl implements AuthenticationFlowStep, IdentityProvidingFlowStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(SsoTicketIdentifyingStepImpl.class);

    /**
     * Resolved with get() at each use instead of once at construction.
     */
    private final Provider<IdentityProvidingService> identificationService;
    private final Provider<FlowAttributeRepository> attributes;
    private final UserSession userSession;
    private final SsoTicketService ticketService;
    private final SsoTicketStepSettings settings;
    private final HelpdeskLogger helpdeskLogger;
    private final SigningLogger signingLogger;
    private final AuthenticationMethod authMethod;
    /**
     * Resolved on every extractTags call, so the extractor list is looked up again for each
     * ticket.
     */
    private final Provider<List<SsoTicketTagExtractor>> tagExtractors;


    @Inject
    @lombok.Builder
    public SsoTicketIdentifyingStepImpl(Provider<IdentityProvidingService> identificationService,
                                        Provider<FlowAttributeRepository> attributes,
                                        UserSession userSession,
                                        SsoTicketService ticketService,
                                        SsoTicketStepSettings settings,
                                        SigningLogger signingLogger,
                                        HelpdeskLogger helpdeskLogger,
                                        AuthenticationMethod authMethod,
                                        Provider<List<SsoTicketTagExtractor>> tagExtractors) {
        this.identificationService = identificationService;
        this.attributes = attributes;
        this.userSession = userSession;
        this.ticketService = ticketService;
        this.settings = settings;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
        this.authMethod = authMethod;
        this.tagExtractors = tagExtractors;
    }

    @Override
    public AuthenticationStepResult initialize() {
        // If the ticket cannot be extracted, the step fails through toStepError before any
        // identification is attempted.
        var result = ticketService.extractSsoTicket();
        if (result.isFailure()) {
            return stepResultFactory().fail(toStepError(result.getFailure())).build();
        }
        var ticket = result.get();

        var identifyResult = identificationService.get().tryIdentify(ticket.username());

        // This check must come before isFailedIdentification, which would otherwise report the
        // mismatch as a generic verification failure; here it becomes a result with the
        // USERNAME_REQUIRED action.
        if (identifyResult.isFailure() && identifyResult.hasError(
                IdentificationResult.IdentificationFailure.IdentificationError.DIFFERENT_USERNAME)) {
            return IdentificationResultConverter.convertToAuthStepResult(identifyResult.getFailure().orElseThrow(),
                    stepResultFactory(), UserIdentifyingStep.UserIdentifyingStepAction.USERNAME_REQUIRED).build();
        }

        if (isFailedIdentification(ticket, identifyResult)) {
            // The failure is logged only when the result still carries an identity; a result
            // without one fails silently.
            identifyResult.getUserIdentity().ifPresent(
                    identity -> logFailure(identity, identifyResult.getFailure().orElseThrow().error()));
            return stepResultFactory().fail(SsoTicketIdentifyStepErrors.SSO_TOKEN_VERIFICATION_FAILED).build();
        }
        // Reached after a successful identification or a locked user let through for
        // representation; if no identity is present, this throws.
        UserIdentity identity = identifyResult.getUserIdentity().orElseThrow();

        // The representation path returns before the session-reuse check and before the flow
        // session attribute is stored. A ticket with a representer therefore never sets
        // SsoFlowSessionAttribute.
        if (ticket.representerId().isPresent()) {
            UserIdentity identityWithRepresenter = identity.withRepresenter(ticket.representerId().get());
            logRepresentationStart(identityWithRepresenter);
            return userIdentifiedSuccessResult(identityWithRepresenter, extractTags(ticket.ticket()));
        }

        // When enabled, a ticket whose user matches the identity already in the user session is
        // accepted using the session's identity. That path attaches no tags and leaves the flow
        // session attributes untouched.
        if (settings.ignoreTicketDataOfTicketsForAuthenticatedUser()) {
            Optional<UserIdentity> verifiedUserSessionIdentity = userSession.userId()
                    .filter(id -> id.hasSameId(identity));
            if (verifiedUserSessionIdentity.isPresent()) {
                logIgnoringTicket(verifiedUserSessionIdentity.orElseThrow());
                return userIdentifiedSuccessResult(verifiedUserSessionIdentity.orElseThrow(), Set.of());
            }
        }
        // Only the first ticket in a flow session stores its roles and context data; a later
        // ticket, even for the same user, fails with SSO_TOKEN_UNEXPECTED.
        if (!addSsoAttributesToFlowSession(ticket)) {
            LOG.info(
                    "Rejecting SSO ticket because another SSO Ticket has already been accepted in the current user session.");
            return stepResultFactory().fail(SsoTicketIdentifyStepErrors.SSO_TOKEN_UNEXPECTED)
                    .build();
        }
        logSuccess(identity);
        return userIdentifiedSuccessResult(identity, extractTags(ticket.ticket()));
    }

    /**
     * Merges the tags from every extractor into one set, so a tag produced by two extractors
     * appears once; an empty extractor list yields an empty set.
     */
    private Set<Tag> extractTags(Ticket ticket) {
        return tagExtractors.get().stream()
                .flatMap(extractor -> extractor.extract(ticket).stream())
                .collect(Collectors.toSet());
    }

    private static StepError toStepError(SsoTicketService.SsoTicketError failure) {
        // The switch has no default, so every ticket error constant must have a case here.
        return switch (failure.error()) {
            case SSO_TOKEN_MISSING -> SsoTicketIdentifyStepErrors.SSO_TOKEN_MISSING;
            case SSO_TOKEN_VERIFICATION_FAILED -> SsoTicketIdentifyStepErrors.SSO_TOKEN_VERIFICATION_FAILED;
        };
    }

    /**
     * Returns true only when no SsoFlowSessionAttribute existed and this call stored one; an
     * existing attribute is never overwritten or merged.
     */
    private boolean addSsoAttributesToFlowSession(SsoTicketService.SsoTicket ticket) {
        if (attributes.get().tryGetAttribute(SsoFlowSessionAttribute.class).isEmpty()) {
            attributes.get().putOrMergeAttribute(new SsoFlowSessionAttribute(ticket.roles(), ticket.contextData()));
            return true;
        }
        return false;
    }

    /**
     * A USER_LOCKED failure passes only when the ticket has a representer and allowLockedUsers is
     * set. Example: a locked user with a representer and the setting on gives false, so the flow
     * continues; without a representer it gives true and the step fails. Any other failure gives
     * true.
     */
    private boolean isFailedIdentification(SsoTicketService.SsoTicket ticket, IdentificationResult result) {
        if (!result.isFailure()) {
            return false;
        }

        if (!result.hasError(IdentificationResult.IdentificationFailure.IdentificationError.USER_LOCKED)) {
            return true;
        }

        // Assumes a USER_LOCKED failure carries the user identity; otherwise this throws.
        var userId = result.getUserIdentity().orElseThrow().id();
        if (ticket.representerId().isPresent() && settings.allowLockedUsers()) {
            signingLogger.log(
                    "User '%s' is locked, but is allowed to continue because of representation settings.",
                    userId
            );
            return false;
        }
        return true;
    }

    private void logSuccess(UserIdentity userIdentity) {
        signingLogger.log(
                "User '%s' was successfully identified using an SSO ticket.",
                userIdentity.id()
        );
        helpdeskLogger.log(
                userIdentity.id(),
                "User ${affectedUser} was successfully identified using an SSO ticket."
        );
    }

    /**
     * Writes three entries: a signing entry, a helpdesk entry for the represented user, and a
     * helpdesk entry for the representer, with each user in the other's message.
     */
    private void logRepresentationStart(UserIdentity userIdentity) {
        // Precondition: the identity must come from withRepresenter, otherwise this throws.
        String representerId = userIdentity.representerId().orElseThrow().value();
        signingLogger.log(
                "User '%s' was successfully identified using an SSO ticket and is represented by '%s'.",
                userIdentity.id(),
                representerId
        );
        helpdeskLogger.log(
                userIdentity.id(),
                "User ${affectedUser} was successfully identified using an SSO ticket and is represented by '%s'.",
                representerId
        );
        helpdeskLogger.log(
                representerId,
                "User ${affectedUser} represents user '%s' after successful SSO ticket identification.",
                userIdentity.id()
        );
    }

    private void logFailure(UserIdentity userIdentity,
                            IdentificationResult.IdentificationFailure.IdentificationError error) {
        String logMessage = "Identification of user '%s' failed, additional information: %s";
        signingLogger.log(logMessage, userIdentity.id(), error);
        // The user id is passed both as the helpdesk affected user and as the first format
        // argument of the shared message.
        helpdeskLogger.log(userIdentity.id(), logMessage, userIdentity.id(), error);
    }

    private void logIgnoringTicket(UserIdentity userIdentity) {
        signingLogger.log(
                "User '%s' already authenticated in user session, "
                        + "ignoring SSO ticket with the same identity.",
                userIdentity.id()
        );
        helpdeskLogger.log(
                userIdentity.id(),
                "User ${affectedUser} already authenticated in user session, "
                        + "ignoring SSO ticket with the same identity."
        );
    }

    /**
     * Every success path builds its result here, with the identity as internal result data that
     * the flow reads to learn who was identified.
     */
    private AuthenticationStepResult userIdentifiedSuccessResult(UserIdentity identity, Set<Tag> extractedTags) {
        return stepResultFactory().success()
                .internalResultData(new UserIdentificationResultData(identity))
                .obtainedTags(extractedTags)
                .build();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod;
    }

    public String getDescription() {
        return "SSO Ticket Identifying Step";
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // Results from this step, successes and failures alike, are attributed to the TOKEN
        // factor.
        return AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.TOKEN);
    }

    /**
     * Failure codes returned by initialize: MISSING and VERIFICATION_FAILED mirror the ticket
     * service errors, and UNEXPECTED marks a second ticket in one flow session.
     */
    public enum SsoTicketIdentifyStepErrors implements StepError {
        SSO_TOKEN_MISSING,
        SSO_TOKEN_UNEXPECTED,
        SSO_TOKEN_VERIFICATION_FAILED
    }

}
