package com.taldezo.iam.saml2.domain.model.sp.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepAction;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthenticationAuditTokenFlowAttribute;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2UserIdentifyingStepConfig;
import com.taldezo.iam.saml2.domain.model.assertion.attribute.Saml2AssertionAttributesImporter;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoSessionAttribute;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoUriFactory;
import com.taldezo.iam.saml2.domain.service.Saml2FlowSpConfigService;
import com.taldezo.iam.saml2.domain.service.Saml2TagsFromAttributesService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * An authentication step which identifies a user based on SAML 2.0 assertion attributes. It supports both the
 * SP-initiated and the IdP-initiated SSO flows as follows:
 *
 * <h3>SP-initiated SSO flow</h3>
 *
 * <ol>
 *     <li>The step stores a {@link Saml2SpInitiatedSsoSessionAttribute} in the user session and requests navigation
 *     to the SAML SSO location of the configured SP.</li>
 *     <li>The step identifies the user on the basis of the {@link Saml2SpAssertionAttributes assertion attributes}
 *     passed to {@link #identify(Saml2SpAssertionAttributes)}.</li>
 * </ol>
 *
 * <h3>IdP-initiated SSO flow</h3>
 *
 * <ol>
 *     <li>Upon {@link #initialize() initializing}, the step identifies the user on the basis
 *     of the assertion attributes given in the {@link Saml2IdpInitiatedSsoFlowAttribute}.</li>
 * </ol>
 */
@LogicForConfig(Saml2UserIdentifyingStepConfig.class)
public final class Saml2UserIdentifyingStepImpl implements Saml2UserIdentifyingStep {
    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2UserIdentifyingStepImpl.class);
    /**
     * Key of the additional step-result attribute that carries the SP-initiated SSO URI.
     */
    private static final String NAVIGATION_REQUIRED_LOCATION_ATTRIBUTE_NAME = "location";

    /**
     * All dependencies are held as providers and resolved at each use, so session-bound objects
     * are looked up per call instead of being captured at construction.
     */
    private final Provider<Saml2SpInitiatedSsoUriFactory> spInitiatedSsoUriFactory;
    private final Provider<Saml2SpInitiatedSsoId> spInitiatedSsoId;
    private final Provider<UserSession> userSession;
    private final Provider<Saml2FlowSpConfigService> spConfigService;
    private final Provider<Saml2SpEntityId> spEntityIdForSpInitiatedSso;
    private final Provider<AuthenticationMethod> authMethod;
    private final Provider<IdentityProvidingService> identificationService;
    private final Provider<SigningLogger> auditLogger;
    private final Provider<HelpdeskLogger> helpdeskLogger;
    private final Provider<FlowAttributeRepository> attributesRepository;
    private final Provider<FlowSession> flowSession;
    private final Provider<Saml2AssertionAttributesImporter> attributesImporter;
    private final Provider<Saml2TagsFromAttributesService> tagsFromAttributesService;
    private final Provider<FlowFederationSessionRepository> federationSessionRepository;

    /**
     * Fully parameterized constructor mainly for injection.
     *
     * @param spInitiatedSsoUriFactory    A {@link Saml2SpInitiatedSsoUriFactory}
     * @param spInitiatedSsoId            A {@link Saml2SpInitiatedSsoId}
     * @param userSession                 A {@link UserSession}
     * @param spConfigService             A {@link Saml2FlowSpConfigService}
     * @param spEntityIdForSpInitiatedSso A {@link Saml2SpEntityId}
     * @param authMethod                  A {@link AuthenticationMethod}
     * @param identificationService       A {@link IdentityProvidingService}
     * @param auditLogger                 A {@link SigningLogger}
     * @param helpdeskLogger              A {@link HelpdeskLogger}
     * @param attributesRepository        A {@link FlowAttributeRepository}
     * @param flowSession                 A {@link FlowSession}
     * @param attributesImporter          A {@link Saml2AssertionAttributesImporter}
     * @param tagsFromAttributesService   A {@link Saml2TagsFromAttributesService}
     * @param federationSessionRepository A {@link FlowFederationSessionRepository}
     */
    @Inject
    @Builder(builderClassName = "Saml2UserIdentifyingStepImplBuilder")
    Saml2UserIdentifyingStepImpl(
            @NonNull final Provider<Saml2SpInitiatedSsoUriFactory> spInitiatedSsoUriFactory,
            @NonNull final Provider<Saml2SpInitiatedSsoId> spInitiatedSsoId,
            @NonNull final Provider<UserSession> userSession,
            @NonNull final Provider<Saml2FlowSpConfigService> spConfigService,
            @NonNull final Provider<Saml2SpEntityId> spEntityIdForSpInitiatedSso,
            @NonNull final Provider<AuthenticationMethod> authMethod,
            @NonNull final Provider<IdentityProvidingService> identificationService,
            @NonNull final Provider<SigningLogger> auditLogger,
            @NonNull final Provider<HelpdeskLogger> helpdeskLogger,
            @NonNull final Provider<FlowAttributeRepository> attributesRepository,
            @NonNull final Provider<FlowSession> flowSession,
            @NonNull final Provider<Saml2AssertionAttributesImporter> attributesImporter,
            @NonNull final Provider<Saml2TagsFromAttributesService> tagsFromAttributesService,
            @NonNull final Provider<FlowFederationSessionRepository> federationSessionRepository) {
        this.spInitiatedSsoUriFactory = spInitiatedSsoUriFactory;
        this.spInitiatedSsoId = spInitiatedSsoId;
        this.userSession = userSession;
        this.spConfigService = spConfigService;
        this.spEntityIdForSpInitiatedSso = spEntityIdForSpInitiatedSso;
        this.authMethod = authMethod;
        this.identificationService = identificationService;
        this.auditLogger = auditLogger;
        this.helpdeskLogger = helpdeskLogger;
        this.attributesRepository = attributesRepository;
        this.flowSession = flowSession;
        this.attributesImporter = attributesImporter;
        this.tagsFromAttributesService = tagsFromAttributesService;
        this.federationSessionRepository = federationSessionRepository;
    }

    @Override
    public AuthenticationStepResult initialize() {
        // for the IdP-initiated SSO case, the SAML attributes are available in the flow session
        final Optional<Saml2IdpInitiatedSsoFlowAttribute> idpInitiatedSsoAttribute =
                attributesRepository.get().tryGetAttribute(Saml2IdpInitiatedSsoFlowAttribute.class);

        // The flow type is decided only by whether the flow attribute exists: with it the user is
        // identified right away, without it the step starts an SP-initiated SSO and stays.
        if (idpInitiatedSsoAttribute.isPresent()) {
            // There is an IdP-initiated SSO attribute present, immediately call identify()
            return idpInitiatedSsoIdentify(idpInitiatedSsoAttribute.get());
        } else {
            // This is an SP-initiated SSO; redirect to the SAML SSO location of the configured SP
            return spInitiatedSsoInitialize();
        }
    }

    /**
     * Reuses identify() with the attributes the IdP delivered up front, so both flows apply the
     * same SP lookup, identification and imports.
     */
    private AuthenticationStepResult idpInitiatedSsoIdentify(final Saml2IdpInitiatedSsoFlowAttribute idpInitiatedSsoAttribute) {
        final AuthenticationStepResult result = identify(idpInitiatedSsoAttribute.attributes());
        if (result.isSuccess()) {
            // The red flag is taken down only when identification succeeded; a failed result
            // leaves it untouched and is returned as is.
            flowSession.get().takeDownRedFlag(SAML2_IDP_INITIATED_SSO_USER_IDENTIFY_REQUIRED_RED_FLAG);
        }
        return result;
    }

    /**
     * Initialize an SP-initiated SSO: <br/>
     * - Ensure that the SP for SP-initiated SSO is configured. <br/>
     * - Store the SSO ID and the SP entity ID in the user session in the form of a {@link
     * Saml2SpInitiatedSsoSessionAttribute}. <br/>
     * - Request navigation to the SAML SSO location by returning a
     * {@link GenericStepAction#NAVIGATION_REQUIRED navigation-required action} and including the URI in the step
     * result's additional attributes.
     *
     * @return Step result
     */
    private AuthenticationStepResult spInitiatedSsoInitialize() {
        // The check runs before anything is written to the user session, so an unconfigured SP
        // leaves no session attribute behind.
        ensureSaml2SpConfigured(spEntityIdForSpInitiatedSso.get());

        // Read once so the session attribute and the navigation URI carry the same SSO ID; a
        // second get() on the provider need not return the same value.
        final Saml2SpInitiatedSsoId spInitiatedSsoIdToUse = spInitiatedSsoId.get();

        // store session data for SP-initiated SSO
        userSession.get().addUserSessionAttribute(
                Saml2SpInitiatedSsoSessionAttribute.spInitiatedSsoSessionAttribute(spInitiatedSsoIdToUse, spEntityIdForSpInitiatedSso.get()));

        // The step stays rather than succeeding; the client is expected to navigate to the URI
        // returned under the "location" attribute.
        return stepResultFactory()
                .stay(GenericStepAction.NAVIGATION_REQUIRED)
                .addAdditionalAttribute(
                        NAVIGATION_REQUIRED_LOCATION_ATTRIBUTE_NAME, spInitiatedSsoUriFactory.get().create(spInitiatedSsoIdToUse))
                .build();
    }

    /**
     * Fail if no SP with the appropriate {@link Saml2SpEntityId} is present in the configured
     * {@link Saml2FlowSpConfigService#findFlowSpConfig(Saml2SpEntityId) SAML 2.0 sources}. Otherwise return its
     * configuration.
     *
     * @param spEntityId Which SP
     * @return The SAML 2.0 SP configuration
     */
    private Saml2FlowSpConfig ensureSaml2SpConfigured(final Saml2SpEntityId spEntityId) {
        // The configuration found here supplies the user ID, auth token ID and audit token
        // attribute names and the username transformers used by identify().
        final Optional<Saml2FlowSpConfig> spFlowConfig = spConfigService.get().findFlowSpConfig(spEntityId);

        if (spFlowConfig.isEmpty()) {
            throw new FailureException("The SAML 2.0 SP"
                    + " with entity ID \"" + spEntityId.value() + "\""
                    + " of the User Identifying Step"
                    + " was not found in the Loginapp's SAML SP Settings (Flow Auth)");
        }
        return spFlowConfig.get();
    }

    /**
     * Identify user with given assertion attributes.
     */
    @Override
    public AuthenticationStepResult identify(final Saml2SpAssertionAttributes ssoAttributes) {
        // The SP is looked up by the entity ID carried in the assertion attributes, not by the
        // injected SP entity ID used when starting SP-initiated SSO. An unknown SP fails with a
        // FailureException before any username is read.
        final Saml2FlowSpConfig spConfig = ensureSaml2SpConfigured(ssoAttributes.spEntityId());

        final ProvidedUsername providedUsername =
                determineProvidedUsername(ssoAttributes, spConfig.getAttributeToImportAsUserId());

        // The configured username transformers are applied by the identification service, so the
        // logged provided username can differ from the ID finally identified.
        final IdentificationResult identificationResult =
                identificationService.get().tryIdentify(
                        providedUsername,
                        new UsernameTransformerUsernameTransformation(spConfig.getUsernameTransformers()));

        if (identificationResult.isFailure()) {

            // With a known identity, the error is written to both the audit and helpdesk logs.
            // Without one, only the audit log gets the provided username. getFailure() is expected
            // to be present whenever isFailure() is true.
            identificationResult.getUserIdentity().ifPresentOrElse(
                    id -> logIdentificationFailure(id, identificationResult.getFailure().orElseThrow().error()),
                    () -> logIdentificationFailure(providedUsername));

            return stepResultFactory()
                    .fail(AuthenticationFlowStep.GeneralAuthenticationStepError.AUTHENTICATION_FAILED)
                    .build();
        }

        // Reached only for a non-failure result, which must carry an identity; otherwise
        // orElseThrow raises NoSuchElementException.
        final UserIdentity authenticatedUserIdentity = identificationResult.getUserIdentity().orElseThrow();

        // A missing federation session fails the step after identification succeeded, but before
        // the success is logged or any attribute is imported.
        final FlowFederationSession federationSession = federationSessionRepository.get().getFederationSession()
                .orElseThrow(() -> new FailureException("No federation session available"));
        federationSession.setAuthenticatedUserId(authenticatedUserIdentity.id());

        // Order: the user ID is set on the federation session, then success is logged, then
        // attributes are imported. An exception during import still leaves the success in the
        // logs.
        logIdentificationSuccess(authenticatedUserIdentity);

        importAssertionAttributes(ssoAttributes);
        importAuthTokenId(ssoAttributes, spConfig.getAttributeToImportAsAuthTokenId());
        importAuditTokenFromAssertionAttributes(ssoAttributes, spConfig.getAttributeToImportAsAuditToken());

        // Tags are derived from the same assertion attributes, and the identified user is handed
        // on as internal result data.
        return stepResultFactory().success()
                .obtainedTags(tagsFromAttributesService.get().getTags(ssoAttributes))
                .internalResultData(new UserIdentificationResultData(authenticatedUserIdentity))
                .build();
    }

    private ProvidedUsername determineProvidedUsername(final Saml2SpAssertionAttributes ssoAttributes,
            final Optional<String> attributeToImportAsUserId) {
        // If there is no user ID attribute specified in the configuration, use the NameID.
        // Otherwise, import the Assertion Attribute indicated in the configuration as user ID
        if (attributeToImportAsUserId.isEmpty()) {
            // Without a configured user ID attribute, the NameID is the username.
            final ProvidedUsername providedUsername = ssoAttributes.providedUserIdFromNameID();
            // Values from the assertion are passed through logSafeQuote before they are written to
            // the log.
            LOG.info("Using user ID %s from NameID attribute".formatted(LogUtil.logSafeQuote(providedUsername)));
            return providedUsername;

        } else {
            // A missing or blank attribute value both end in a ViolationException, so an empty
            // username never reaches identification.
            final var providedUsername = ssoAttributes.attributes()
                    .getSingleValueAttribute(attributeToImportAsUserId.get())
                    .filter(StringUtils::isNotBlank)
                    .map(ProvidedUsername::providedUsernameOf)
                    .orElseThrow(
                            () -> new ViolationException(
                                    "Failed to extract user ID from attribute %s: attribute was not present in Assertion"
                                            .formatted(LogUtil.logSafeQuote(attributeToImportAsUserId.get()))));
            LOG.info("Using user ID %s from configured attribute %s"
                    .formatted(LogUtil.logSafeQuote(providedUsername), LogUtil.logSafeQuote(attributeToImportAsUserId.get())));
            return providedUsername;
        }
    }

    private void logIdentificationFailure(
            final UserIdentity id,
            final IdentificationResult.IdentificationFailure.IdentificationError error) {
        final UserId iamUserId = id.id();

        // The error is rendered through its string form after the quoted user ID, e.g.
        // "Identification of user 'x' failed. Additional information: <error>".
        final String logMessage = String.format("Identification of user %s failed. ", LogUtil.logSafeQuote(iamUserId))
                + String.format("Additional information: %s", error);
        auditLogger.get().log(logMessage);
        helpdeskLogger.get().log(iamUserId, logMessage);
    }

    private void logIdentificationFailure(final ProvidedUsername providedUsername) {
        auditLogger.get().log("Failed to identify user with provided username %s".formatted(LogUtil.logSafeQuote(providedUsername)));
    }

    private void logIdentificationSuccess(final UserIdentity user) {
        final UserId iamUserId = user.id();

        final String message = String.format("User %s successfully authenticated via SAML 2.0 SSO", LogUtil.logSafeQuote(iamUserId));

        auditLogger.get().log(message);
        helpdeskLogger.get().log(iamUserId, message);
    }

    private void importAssertionAttributes(final Saml2SpAssertionAttributes assertionAttributes) {
        attributesImporter.get().importInFlow(assertionAttributes.attributes());
    }

    /**
     * Read the value of the assertion attribute which was configured as "Auth Token ID" and put this value as flow
     * attribute. If the attribute is not set in the configuration or the assertion attribute is not present, do nothing.
     *
     * @param ssoAttributes                    Sso Attributes.
     * @param attributeToImportAsAuthTokenId   The assertion attribute name which should be read as token ID.
     */
    private void importAuthTokenId(final Saml2SpAssertionAttributes ssoAttributes,
                                   final Optional<String> attributeToImportAsAuthTokenId) {
        // Nothing is imported when no attribute name is configured or the assertion lacks that
        // attribute. Unlike the user ID, the value is not checked for blanks.
        final Optional<AuthTokenIdFlowSessionAttribute> authTokenIdAttribute = attributeToImportAsAuthTokenId
                .flatMap(authTokenIdAttributeName -> ssoAttributes.attributes().getSingleValueAttribute(authTokenIdAttributeName))
                .map(AuthTokenIdFlowSessionAttribute::authTokenIdFlowSessionAttribute);
        authTokenIdAttribute.ifPresent(attr -> {
            // Cannot throw: attr exists only when the configured name was present.
            logImportAuthTokenId(attributeToImportAsAuthTokenId.orElseThrow(), attr);
            attributesRepository.get().putOrMergeAttribute(attr);
        });
    }

    private void logImportAuthTokenId(final String attributeToImportAsAuthTokenId,
                                      final AuthTokenIdFlowSessionAttribute attr) {
        LOG.info(String.format("Imported Auth Token ID with value %s from attribute %s", LogUtil.logSafeQuote(attr.getAuthTokenId()), LogUtil.logSafeQuote(attributeToImportAsAuthTokenId)));
    }

    private void importAuditTokenFromAssertionAttributes(final Saml2SpAssertionAttributes assertionAttributes,
                                                         final Optional<String> attributeToImportAsAuditToken) {
        // Same skip rules as for the auth token ID: no configured name or no value in the
        // assertion means no flow attribute is written.
        if (attributeToImportAsAuditToken.isEmpty()) {
            return;
        }

        final Optional<String> auditTokenAttributeValue =
                assertionAttributes.attributes().getSingleValueAttribute(attributeToImportAsAuditToken.get());

        if (auditTokenAttributeValue.isEmpty()) {
            return;
        }

        logReadAuditTokenValueFromAssertion(auditTokenAttributeValue.get());

        final FlowAttributeRepository attributeRepository = attributesRepository.get();

        // How an existing audit token is combined with this value is up to putOrMergeAttribute,
        // not this step.
        attributeRepository.putOrMergeAttribute(
                AuthenticationAuditTokenFlowAttribute.authenticationAuditTokenMultiFlowSessionFlowAttribute(auditTokenAttributeValue.get()));
    }

    private void logReadAuditTokenValueFromAssertion(final String auditTokenAttributeValue) {
        LOG.info(String.format("Read audit token with value %s from the assertion. "
                + "Note that if an audit token has already been determined (e.g. if another "
                + "authentication flow has already taken place), this value will be ignored.", LogUtil.logSafeQuote(auditTokenAttributeValue)));
    }

    public String getDescription() {
        return "SAML 2.0 User Identifying Step";
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // Every result of this step, whether stay, fail or success, is created with the TOKEN_SAML
        // factor detail.
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.TOKEN_SAML);
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    /**
     * Runs for both flows; in the IdP-initiated case no such attribute was added by this step, so
     * removal has nothing of its own to clear.
     */
    public void finalizeStep() {
        userSession.get().removeUserSessionAttribute(Saml2SpInitiatedSsoSessionAttribute.class);
    }
}
