/*
 * Starts an authentication flow for a SAML 2.0 SP-initiated single sign-on request, given the ID
 * of an AuthnRequest cached earlier. The cached request's issuer selects the SP access
 * configuration, which then picks the application: first one matched by the requested
 * authentication context, then the SP's configured flow application, and otherwise the default
 * application. Every flow start gets a session updater that records the request ID and issuer on
 * the new flow session. Dependencies are held as Providers and resolved with get() when used. A
 * builder assembles the same constructor arguments.
 */
package com.taldezo.iam.authentication.application.service.saml2.idp;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.application.service.ApplicationAccessService;
import com.taldezo.iam.authentication.application.service.InternalApplicationAccessService;
import com.taldezo.iam.authentication.application.service.targetapp.TargetApplicationRepository;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.domain.model.result.FlowResultImpl;
import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultFactory;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderAccessConfig;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2SpInitiatedRequestAttribute;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.service.Saml2IdpFlowConfigService;
import com.taldezo.iam.saml2.domain.service.Saml2LibraryIdpCacheService;
import com.sun.identity.saml2.protocol.AuthnRequest;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Access Service for SP-Initiated SSO (Single Sign-On) requests.
 **/
public final class Saml2SpInitiatedSsoAccessService {

    /**
     * One logger is shared by all instances; the lookup failures are logged under the SAML
     * federation-library log type.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SpInitiatedSsoAccessService.class);

    /**
     * Each provider is resolved with get() inside startNewFlowBySamlRequestId at the moment it is
     * needed, not at construction time.
     */
    private final Provider<ApplicationAccessService> applicationAccessService;
    private final Provider<Saml2LibraryIdpCacheService> saml2LibraryIdpCacheService;
    private final Provider<Saml2IdpFlowConfigService> saml2IdpFlowConfigService;

    /**
     * Both injection and the builder's build() call this constructor with the same four providers
     * in the same order.
     */
    @Inject
    public Saml2SpInitiatedSsoAccessService(
            Provider<ApplicationAccessService> applicationAccessService,
            Provider<TargetApplicationRepository> applicationRepository,
            Provider<Saml2LibraryIdpCacheService> saml2LibraryIdpCacheService,
            Provider<Saml2IdpFlowConfigService> saml2IdpFlowConfigService) {
        this.applicationAccessService = applicationAccessService;
        this.saml2LibraryIdpCacheService = saml2LibraryIdpCacheService;
        this.saml2IdpFlowConfigService = saml2IdpFlowConfigService;
    }

    /**
     * Ensures that a valid request ID was received as this references an {@link AuthnRequest}
     * that started the SSO.
     * Then starts flow for application that is configured for given SP entity ID and marks
     * the corresponding {@link FlowSession} with the Request ID and SP entity ID to identify this as a SP-initiated flow.
     *
     * @param requestId Request ID referencing a previously cached {@link AuthnRequest}
     * @return {@link FlowResult} Result of starting the flow, or a failure result.
     */
    public FlowResult startNewFlowBySamlRequestId(Saml2RequestId requestId) {
        // Returns an empty Optional when no AuthnRequest is cached under this ID, and processing
        // stops there.
        final Optional<AuthnRequest> authnRequest = saml2LibraryIdpCacheService.get().getAuthnRequestByRequestId(requestId);
        if (authnRequest.isEmpty()) {
            LOG.info(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Request ID " + LogUtil.logSafeQuote(requestId) + " does not reference a previous SAML Request.");
            // Both lookup failures return a failed FlowResult with the generic
            // AUTHENTICATION_FAILED error instead of throwing, so callers always receive a
            // FlowResult.
            return FlowResultImpl.of(new DefaultStepResultFactory().fail(AuthenticationFlowStep.GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build());
        }

        // The Issuer element of the cached request is dereferenced without a check, so the request
        // must carry an issuer for this line to succeed.
        final Saml2SpEntityId issuerId = Saml2SpEntityId.spEntityId(authnRequest.get().getIssuer().getValue());
        final Optional<Saml2ServiceProviderAccessConfig> spAccessConfig =
                saml2IdpFlowConfigService.get().getSpAccessConfigBySpIssuer(issuerId);
        // An issuer without an SP access configuration is logged at error level, whereas an
        // unknown request ID is only logged at info level.
        if (spAccessConfig.isEmpty()) {
            LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "SP associated with request ID " + LogUtil.logSafeQuote(requestId) + " is not configured.");
            return FlowResultImpl.of(new DefaultStepResultFactory().fail(AuthenticationFlowStep.GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build());
        }

        // Highest priority: the flow config service may map the request's requested authentication
        // context, checked against this SP's configuration, to a specific application.
        final Optional<ApplicationIdConfig> requestedAuthnContextAppIdConfig =
                saml2IdpFlowConfigService.get().getRequestedAuthnContextAppIdConfig(authnRequest.get(), spAccessConfig.get());
        if (requestedAuthnContextAppIdConfig.isPresent()) {
            LOG.info("Application Access for ID " + LogUtil.logSafeQuote(requestedAuthnContextAppIdConfig.get().getId())
                    + " for SAML 2.0 SP entity ID " + LogUtil.logSafeQuote(issuerId.value())
                    + " due to matching requested AuthnContextClassRef.");
            // Each of the three flow starts passes the same updater, so the session is marked as
            // SP-initiated whichever application is chosen.
            return applicationAccessService.get().startNewFlowForApplication(requestedAuthnContextAppIdConfig.get().getId(),
                    storeRequestIdAndIssuerId(requestId, issuerId));
        }

        // The SP's default flow application ID may be null in the configuration; wrapping it turns
        // null into the fallback branch below.
        final Optional<ApplicationIdConfig> appIdConfig = Optional.ofNullable(spAccessConfig.get().getDefaultFlowApplicationId());
        if (appIdConfig.isEmpty()) {
            LOG.info("Application Access for default application for SAML 2.0 SP entity ID "
                    + LogUtil.logSafeQuote(issuerId.value()) + " due to no SP-specific flow configured.");
            // With neither an authentication-context match nor an SP-specific application, the
            // access service's default application is started.
            return applicationAccessService.get().startNewFlowForDefaultApplication(storeRequestIdAndIssuerId(requestId, issuerId));
        }
        LOG.info("Starting flow " + LogUtil.logSafeQuote(appIdConfig.get().getId()) + " for SAML 2.0 SP entity ID " + LogUtil.logSafeQuote(issuerId.value())
                + " due to SP-specific flow configured.");
        // The SP-specific application is used only when no requested authentication context
        // matched earlier.
        return applicationAccessService.get().startNewFlowForApplication(appIdConfig.get().getId(),
                storeRequestIdAndIssuerId(requestId, issuerId));
    }

    /**
     * Builds a lambda and does not touch any session itself. The access service applies it to the
     * flow session it creates, where putOrMergeAttribute stores a Saml2SpInitiatedRequestAttribute
     * carrying the request ID and issuer.
     */
    private static InternalApplicationAccessService.FlowSessionUpdater storeRequestIdAndIssuerId(Saml2RequestId requestId, Saml2SpEntityId issuer) {
        return flowSession -> flowSession.flowAttributes()
                .putOrMergeAttribute(new Saml2SpInitiatedRequestAttribute(requestId, issuer));
    }

    /**
     * Entry point for building an instance outside injection; each call returns a fresh, empty
     * builder.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static Saml2SpInitiatedSsoAccessServiceBuilder builder() {
        return new Saml2SpInitiatedSsoAccessServiceBuilder();
    }

    /**
     * Collects the four providers through chained setters and hands them to the constructor in
     * build(); any setter not called leaves its field null.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class Saml2SpInitiatedSsoAccessServiceBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private Provider<ApplicationAccessService> applicationAccessService;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<TargetApplicationRepository> applicationRepository;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<Saml2LibraryIdpCacheService> saml2LibraryIdpCacheService;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<Saml2IdpFlowConfigService> saml2IdpFlowConfigService;

        /**
         * Package-private, so code outside this package obtains a builder only through
         * Saml2SpInitiatedSsoAccessService.builder().
         */
        @SuppressFBWarnings(justification = "generated code")
        Saml2SpInitiatedSsoAccessServiceBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2SpInitiatedSsoAccessServiceBuilder applicationAccessService(Provider<ApplicationAccessService> applicationAccessService) {
            this.applicationAccessService = applicationAccessService;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2SpInitiatedSsoAccessServiceBuilder applicationRepository(Provider<TargetApplicationRepository> applicationRepository) {
            this.applicationRepository = applicationRepository;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2SpInitiatedSsoAccessServiceBuilder saml2LibraryIdpCacheService(Provider<Saml2LibraryIdpCacheService> saml2LibraryIdpCacheService) {
            this.saml2LibraryIdpCacheService = saml2LibraryIdpCacheService;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2SpInitiatedSsoAccessServiceBuilder saml2IdpFlowConfigService(Provider<Saml2IdpFlowConfigService> saml2IdpFlowConfigService) {
            this.saml2IdpFlowConfigService = saml2IdpFlowConfigService;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public Saml2SpInitiatedSsoAccessService build() {
            // Every call creates a new service from the providers currently set, so one builder
            // can produce several instances.
            return new Saml2SpInitiatedSsoAccessService(applicationAccessService, applicationRepository, saml2LibraryIdpCacheService, saml2IdpFlowConfigService);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            // Renders each provider with its own toString, printing null for any provider that was
            // never set.
            return "Saml2SpInitiatedSsoAccessService.Saml2SpInitiatedSsoAccessServiceBuilder(applicationAccessService=" + this.applicationAccessService + ", applicationRepository=" + this.applicationRepository + ", saml2LibraryIdpCacheService=" + this.saml2LibraryIdpCacheService + ", saml2IdpFlowConfigService=" + this.saml2IdpFlowConfigService + ")";
        }
    }

}
