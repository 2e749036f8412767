/*
 * Runs the consent step of an OAuth 2.0 authorization code flow: it decides which requested scopes
 * end up granted and records the outcome in the flow session. initialize pre-processes the
 * requested scopes and then branches on the optional consent configuration. With local consent it
 * keeps the user on the step and stores a consent attribute in the step session. With remote
 * consent it hands out a consent token for an external URL. With no configuration it grants at
 * once. retrieveLocalConsent and grantLocalConsent read the stored attribute back and fail as an
 * unexpected call when it is absent. Every success path writes the granted scopes as a flow
 * attribute and takes down the consent-required red flag, and failures build an OAuth 2.0 error
 * redirect for the client.
 */
package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2ConsentEventFactory;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentStepConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2LocalConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2RemoteConsentConfig;
import com.taldezo.iam.oauth2.domain.model.OAuth2Response;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantConsentSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentStatus;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentEncoder;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentVerificationResult;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.OAuth2ScopeTranslationService;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;
import com.taldezo.iam.oauth2.domain.service.consent.OAuth2ConsentService;
import com.taldezo.iam.oauth2.domain.service.consent.OAuth2ConsentService.PreProcessConsentResult;
import com.taldezo.iam.oauth2.domain.service.consent.OAuth2RemoteConsentService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentStatus.DENIED;
import static com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentStatus.GRANTED;
import static com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentStep.OAuth2ConsentStepActions.OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED;
import static com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentStep.OAuth2ConsentStepActions.OAUTH2_AUTHORIZATION_SERVER_REMOTE_CONSENT_REQUIRED;
import static com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentStep.OAuth2ConsentStepErrors.OAUTH2_AUTHORIZATION_SERVER_AUTHORIZATION_FAILED;
import static com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder.errorResponseBuilder;

/**
 * Every dependency is a Provider resolved with get() at the point of use rather than at
 * construction, so each call looks up its session-bound objects afresh.
 */
@LogicForConfig(OAuth2ConsentStepConfig.class)
public class OAuth2ConsentStepImpl implements OAuth2ConsentStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ConsentStepImpl.class);

    /**
     * Key under which the local or remote consent attribute is attached to a step result, both
     * when the consent screen is first shown and on a failed retry of grantLocalConsent.
     */
    private static final String OAUTH2_CONSENT_ATTRIBUTE = "consent";

    /**
     * Supplies the authorization request, its client id, the requested scopes and the
     * authorization server id; almost every path reads it.
     */
    private final Provider<OAuth2AuthorizationCodeGrantFlowSessionAttribute> authorizationCodeGrantFlowSessionAttribute;
    private final Provider<OAuth2ConsentService> localConsentService;
    private final Provider<FlowSession> flowSession;
    /**
     * Taken down from the flow session in handleSuccess once scopes are granted.
     */
    private final Provider<RedFlag> consentRequiredRedFlag;
    /**
     * An empty Optional means no consent is configured, so initialize grants without asking;
     * isStorageFlagEnabled treats it as false.
     */
    private final Provider<Optional<OAuth2ConsentConfig>> consentConfig;
    private final Provider<OAuth2ConsentClientProvider> clientProvider;
    private final Provider<CurrentLocale> currentLocale;
    private final Provider<OAuth2ScopeTranslationService> scopeTranslationService;
    /**
     * Holds LocalConsentSessionData only after handleLocalConsent has shown the consent screen;
     * the local grant and retrieve actions depend on it.
     */
    private final Provider<OAuth2ConsentStepSession> stepSession;
    private final Provider<OAuth2RemoteConsentService> remoteConsentService;
    private final Provider<OpenIdProviderUserAgentStateService> sessionStateService;
    private final Provider<OAuth2ConsentEventFactory> consentEventFactory;
    private final Provider<SigningLogger> signingLogger;
    private final Provider<PrincipalInfo> principalInfo;
    /**
     * Called as (user id value, message) by logToUserTrail; the injected constructor fixes it to
     * UserTrailLogger::log, while the builder lets another consumer be supplied.
     */
    private final BiConsumer<String, String> userTrailLogger;

    @Inject
    public OAuth2ConsentStepImpl(Provider<OAuth2AuthorizationCodeGrantFlowSessionAttribute> authorizationCodeGrantFlowSessionAttribute,
                                 Provider<OAuth2ConsentService> localConsentService,
                                 Provider<FlowSession> flowSession,
                                 Provider<RedFlag> consentRequiredRedFlag,
                                 Provider<Optional<OAuth2ConsentConfig>> consentConfig,
                                 Provider<OAuth2ConsentClientProvider> clientProvider,
                                 Provider<CurrentLocale> currentLocale,
                                 Provider<OAuth2ConsentStepSession> stepSession,
                                 Provider<OAuth2RemoteConsentService> remoteConsentService,
                                 Provider<OpenIdProviderUserAgentStateService> sessionStateService,
                                 Provider<SigningLogger> signingLogger,
                                 Provider<PrincipalInfo> principalInfo,
                                 Provider<OAuth2ScopeTranslationService> scopeTranslationService,
                                 Provider<OAuth2ConsentEventFactory> consentEventFactory) {
        // The delegated call reorders arguments to the private constructor's parameter order and
        // adds the user-trail logger as the last argument.
        this(authorizationCodeGrantFlowSessionAttribute, localConsentService, flowSession,
                consentRequiredRedFlag, consentConfig, clientProvider, currentLocale,
                scopeTranslationService, stepSession, remoteConsentService,
                sessionStateService, consentEventFactory, signingLogger,
                principalInfo, UserTrailLogger::log
        );
    }

    /**
     * Lombok generates a builder over this constructor, which is the only way to set
     * userTrailLogger to something other than UserTrailLogger::log.
     */
    @Builder
    private OAuth2ConsentStepImpl(Provider<OAuth2AuthorizationCodeGrantFlowSessionAttribute> authorizationCodeGrantFlowSessionAttribute,
                                  Provider<OAuth2ConsentService> localConsentService,
                                  Provider<FlowSession> flowSession,
                                  Provider<RedFlag> consentRequiredRedFlag,
                                  Provider<Optional<OAuth2ConsentConfig>> consentConfig,
                                  Provider<OAuth2ConsentClientProvider> clientProvider,
                                  Provider<CurrentLocale> currentLocale,
                                  Provider<OAuth2ScopeTranslationService> scopeTranslationService,
                                  Provider<OAuth2ConsentStepSession> stepSession,
                                  Provider<OAuth2RemoteConsentService> remoteConsentService,
                                  Provider<OpenIdProviderUserAgentStateService> sessionStateService,
                                  Provider<OAuth2ConsentEventFactory> consentEventFactory,
                                  Provider<SigningLogger> signingLogger,
                                  Provider<PrincipalInfo> principalInfo,
                                  BiConsumer<String, String> userTrailLogger) {
        this.authorizationCodeGrantFlowSessionAttribute = authorizationCodeGrantFlowSessionAttribute;
        this.localConsentService = localConsentService;
        this.flowSession = flowSession;
        this.consentRequiredRedFlag = consentRequiredRedFlag;
        this.consentConfig = consentConfig;
        this.clientProvider = clientProvider;
        this.currentLocale = currentLocale;
        this.scopeTranslationService = scopeTranslationService;
        this.stepSession = stepSession;
        this.remoteConsentService = remoteConsentService;
        this.sessionStateService = sessionStateService;
        this.consentEventFactory = consentEventFactory;
        this.signingLogger = signingLogger;
        this.principalInfo = principalInfo;
        this.userTrailLogger = userTrailLogger;
    }

    @Override
    public Optional<StepSession> createSession() {
        // Always supplies a new, empty session; local consent data is put into the step session
        // later by handleLocalConsent.
        return Optional.of(new OAuth2ConsentStepSession());
    }

    @Override
    public StepResult initialize() {
        List<OAuth2Scope> requestedScopes = authorizationCodeGrantFlowSessionAttribute.get().scopes();
        // preProcess yields either an error, or the grantable scopes plus the scopes the server
        // always grants.
        PreProcessConsentResult result = localConsentService.get().preProcess(requestedScopes);

        // Any error kind ends the flow with an access_denied redirect; the error value itself is
        // not inspected here.
        if (result.getError().isPresent()) {
            LOG.info("None of the requested scopes can be granted and empty scopes are not allowed.");
            return authorizationFailedWithError(OAuth2Error.ACCESS_DENIED);
        } else {
            // orElseThrow relies on preProcess filling both sets whenever it reports no error;
            // otherwise a NoSuchElementException escapes.
            List<OAuth2Scope> grantableScopes = result.getGrantableScopes().orElseThrow();
            Set<OAuth2Scope> alwaysGrantedScopes = result.getAlwaysGrantedScopes().orElseThrow();
            // Local config is checked first, then remote, then absence; a present config of any
            // other type reaches the FailureException below. The remote branch receives only the
            // grantable scopes, not the always-granted ones.
            if (consentConfig.get().filter(OAuth2LocalConsentConfig.class::isInstance).isPresent()) {
                return handleLocalConsent(grantableScopes, alwaysGrantedScopes);
            } else if (consentConfig.get().filter(OAuth2RemoteConsentConfig.class::isInstance).isPresent()) {
                return handleRemoteConsent(grantableScopes);
            } else if (consentConfig.get().isEmpty()) {
                return handleNoConsent(grantableScopes, alwaysGrantedScopes);
            } else {
                throw new FailureException("Unknown consent config: " + consentConfig.get().get().getClass().getSimpleName());
            }
        }
    }

    @Override
    public StepResult retrieveLocalConsent() {
        // The attribute comes back with scope names translated and the client name recomputed for
        // the current locale; the stored copy is not changed.
        Optional<OAuth2LocalConsentAttribute> localConsentAttribute = localConsentAttributeFromSession();

        if (localConsentAttribute.isEmpty()) {
            return stepResultFactory()
                    .failDueToUnexpectedCall("No local consent in progress")
                    .build();
        } else {
            // Stays on the same action and returns the attribute as result data so the consent
            // screen can be shown again.
            return stepResultFactory()
                    .stay(OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED)
                    .resultData(localConsentAttribute.get())
                    .build();
        }
    }

    @Override
    public StepResult grantLocalConsent(Set<String> grantedScopes) {
        // Session data exists only after handleLocalConsent presented the consent screen; without
        // it the grant is rejected as an unexpected call.
        Optional<OAuth2ConsentStepSession.LocalConsentSessionData> localConsentSessionData = stepSession.get().getLocalConsentSessionData();

        if (localConsentSessionData.isEmpty()) {
            return stepResultFactory()
                    .failDueToUnexpectedCall("No local consent in progress")
                    .build();
        } else {
            OAuth2LocalConsentAttribute localConsentFromSession = localConsentSessionData.get().getLocalConsentWithScopes();
            // Checks the user-submitted scope names against the grantable scopes saved when the
            // screen was shown; an error is turned into a field error on "scopes" by mapError.
            Optional<PreProcessConsentResult.ConsentResultError> error = localConsentService.get().validate(localConsentFromSession.getGrantableScopes(), grantedScopes);

            if (error.isPresent()) {
                // failRetry keeps the user on the local consent action and re-attaches the stored,
                // untranslated consent attribute next to the validation errors.
                return stepResultFactory()
                        .failRetry(GenericStepError.VALIDATION_FAILED, OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED)
                        .resultData(new ValidationStepResultData(mapError(error.get())))
                        .addAdditionalAttribute(OAUTH2_CONSENT_ATTRIBUTE, localConsentFromSession)
                        .build();
            }

            // Everything grantable that the user did not tick counts as denied. Example: grantable
            // {openid, email, phone} and granted {email} give denied {openid, phone}.
            Set<String> deniedScopes = getDeniedScopes(localConsentFromSession.getGrantableScopes(), grantedScopes);

            // Saved decisions are what handleLocalConsent later reads back to skip the screen;
            // nothing is stored when the config flag is off.
            if (isStorageFlagEnabled()) {
                localConsentService.get().saveConsentResults(grantedScopes, deniedScopes);
            }
            // Always-granted scopes are taken from the session, not from the request, and are
            // added to the result without being part of the granted/denied decision.
            Set<String> alwaysGrantedScopes = localConsentFromSession.getAlwaysGrantedScopes().stream().map(OAuth2ScopeAttribute::getScope).collect(Collectors.toSet());
            return handleGrantSuccess(grantedScopes, deniedScopes, alwaysGrantedScopes);
        }
    }

    @Override
    public StepResult denyLocalConsent() {
        // Unlike the grant action, this needs no stored session data; it only needs the request
        // and a known user identity for the trail entry.
        LOG.info("The user denied the consent.");
        logToUserTrail("User explicitly denied access to OAuth 2.0 / OpenID Connect client " +
                LogUtil.quote(authorizationCodeGrantFlowSessionAttribute.get().request().clientId().id())
        );

        return authorizationFailedWithError(OAuth2Error.ACCESS_DENIED);
    }

    @Override
    public StepResult checkRemoteConsent(String consentToken) {
        // An empty result is treated as a call made while no remote consent check is in progress.
        Optional<RemoteConsentVerificationResult> result = remoteConsentService.get().check(consentToken);

        if (result.isEmpty()) {
            return stepResultFactory()
                    .failDueToUnexpectedCall("No remote consent check in progress")
                    .build();
        } else {
            RemoteConsentVerificationResult verificationResult = result.get();
            return switch (verificationResult.type()) {
                // An invalid token yields server_error rather than access_denied.
                case JWT_INVALID -> authorizationFailedWithError(OAuth2Error.SERVER_ERROR);
                case CONSENT_GIVEN_WITH_SCOPE -> {
                    Set<OAuth2Scope> grantedScopes = verificationResult.grantedScope().orElseThrow();
                    logToUserTrail("User allowed access to OAuth 2.0 / OpenID Connect client " +
                            LogUtil.quote(authorizationCodeGrantFlowSessionAttribute.get().request().clientId().id()) + ". " +
                            "Granted scopes: " + grantedScopes.stream().map(OAuth2Scope::name).toList()

                    );
                    // The event lists the remote grant as user-granted with empty denied and
                    // always-granted sets.
                    publishUserConsentEvent(Set.copyOf(grantedScopes), Collections.emptySet(), Collections.emptySet());
                    yield handleSuccess(grantedScopes);
                }
                case CONSENT_DENIED -> {
                    logToUserTrail("User explicitly denied access to OAuth 2.0 / OpenID Connect client " +
                            LogUtil.quote(authorizationCodeGrantFlowSessionAttribute.get().request().clientId().id()) +
                            " (through remote consent)"
                    );
                    yield authorizationFailedWithError(OAuth2Error.ACCESS_DENIED);
                }
            };
        }
    }

    @Override
    public String getDescription() {
        return "OAuth 2.0 Consent Step";
    }

    private StepResult handleLocalConsent(List<OAuth2Scope> grantableScopes, Set<OAuth2Scope> alwaysGrantedScopes) {
        // Each returned attribute carries a consent status from earlier saved decisions, which the
        // filters below group into granted, denied or undecided.
        List<OAuth2ScopeAttribute> grantableScopeAttributes = localConsentService.get().loadSavedConsents(grantableScopes);

        // The screen is skipped only when the service has storage enabled, the config flag is on
        // and no scope is UNDECIDED. Example: saved {openid: GRANTED, email: DENIED} gives granted
        // {openid}, denied {email}. An empty scope list counts as fully decided.
        if (localConsentService.get().isConsentStorageEnabled() &&
                areAllScopesDecided(grantableScopeAttributes) && isStorageFlagEnabled()) {
            Set<String> grantedScopes = filterScopes(grantableScopeAttributes, GRANTED);
            Set<String> deniedScopes = filterScopes(grantableScopeAttributes, DENIED);
            // This automatic path writes a user-trail entry and the flow attribute, but publishes
            // no consent event and saves nothing.
            return handleAutomaticGrantSuccess(grantedScopes, deniedScopes, alwaysGrantedScopes);
        }
        Set<OAuth2ScopeAttribute> alwaysGrantedScopeAttributes = alwaysGrantedScopes.stream()
                .map(scope -> OAuth2ScopeAttribute.oAuth2ScopeAttribute(scope.name()))
                .collect(Collectors.toSet());
        // The same attribute is stored in the step session for the later grant and retrieve calls
        // and is also returned to the client under the consent key.
        OAuth2LocalConsentAttribute localConsentAttribute = new OAuth2LocalConsentAttribute(getClientName(), grantableScopeAttributes, alwaysGrantedScopeAttributes);
        stepSession.get().setLocalConsentSessionData(new OAuth2ConsentStepSession.LocalConsentSessionData(localConsentAttribute));

        return stepResultFactory()
                .stay(OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED)
                .addAdditionalAttribute(OAUTH2_CONSENT_ATTRIBUTE, localConsentAttribute)
                .build();
    }

    /**
     * noneMatch returns true for an empty list, so no scopes means all are decided.
     */
    private boolean areAllScopesDecided(List<OAuth2ScopeAttribute> scopes) {
        return scopes.stream()
                .map(OAuth2ScopeAttribute::getConsentStatus)
                .noneMatch(OAuth2ConsentStatus.UNDECIDED::equals);
    }

    private StepResult handleRemoteConsent(List<OAuth2Scope> requestedScopes) {
        // The cast holds because initialize only reaches this method after the
        // OAuth2RemoteConsentConfig filter matched.
        OAuth2RemoteConsentConfig remoteConsentConfig = (OAuth2RemoteConsentConfig) consentConfig.get().orElseThrow();
        // The token is built from the scopes passed in; the user completes consent at the remote
        // URL, and the result returns through checkRemoteConsent.
        RemoteConsentEncoder.JwtEncoderResult consentTokenJwt = remoteConsentService.get().createConsentToken(requestedScopes);

        OAuth2RemoteConsentAttribute consentAttribute = new OAuth2RemoteConsentAttribute(remoteConsentConfig.getRemoteConsentUrl(), consentTokenJwt.jwt());
        return stepResultFactory()
                .stay(OAUTH2_AUTHORIZATION_SERVER_REMOTE_CONSENT_REQUIRED)
                .addAdditionalAttribute(OAUTH2_CONSENT_ATTRIBUTE, consentAttribute)
                .build();
    }

    private StepResult handleNoConsent(List<OAuth2Scope> grantedScopes, Set<OAuth2Scope> alwaysGrantedScopes) {
        // Without a consent config, every grantable scope is reported as user-granted and the
        // always-granted scopes are reported separately.
        publishUserConsentEvent(Set.copyOf(grantedScopes), Collections.emptySet(), Set.copyOf(alwaysGrantedScopes));
        // The union collapses duplicates. Example: grantable [openid, email] and always {openid,
        // profile} give {openid, email, profile}.
        Set<OAuth2Scope> allScopes = new HashSet<>(grantedScopes);
        allScopes.addAll(alwaysGrantedScopes);
        return handleSuccess(Set.copyOf(allScopes));
    }

    private Optional<OAuth2LocalConsentAttribute> localConsentAttributeFromSession() {
        // Empty when no local consent has been started in this step session.
        return stepSession.get().getLocalConsentSessionData()
                .map(OAuth2ConsentStepSession.LocalConsentSessionData::getLocalConsentWithScopes)
                .map(this::translateScopes);
    }

    private OAuth2LocalConsentAttribute translateScopes(OAuth2LocalConsentAttribute localConsentAttribute) {
        // Only the grantable scopes are translated, using the authorization server id of the flow;
        // always-granted scopes pass through unchanged.
        return new OAuth2LocalConsentAttribute(getClientName(),
                scopeTranslationService.get().translateScopeNames(authorizationCodeGrantFlowSessionAttribute.get().authorizationServerId(),
                        localConsentAttribute.getGrantableScopes()),
                localConsentAttribute.getAlwaysGrantedScopes()
        );
    }

    /**
     * Only EMTPY_SCOPE_NOT_ALLOWED and INVALID_SCOPE are mapped, to REQUIRED and INVALID_VALUE on
     * the "scopes" field; any other value throws IllegalStateException.
     */
    private ValidationResult mapError(PreProcessConsentResult.ConsentResultError consentResultError) {
        if (consentResultError.equals(PreProcessConsentResult.ConsentResultError.EMTPY_SCOPE_NOT_ALLOWED)) {
            return ValidationResult.invalid(ValidatorError.validatorError("scopes", GenericError.REQUIRED));
        } else if (consentResultError.equals(PreProcessConsentResult.ConsentResultError.INVALID_SCOPE)) {
            return ValidationResult.invalid(ValidatorError.validatorError("scopes", GenericError.INVALID_VALUE));
        } else {
            throw new IllegalStateException("Can not map unknown error result: " + consentResultError);
        }
    }

    private String getClientName() {
        // The name is looked up for the current locale, and the client id string is used when no
        // value results.
        OAuth2Client oAuth2Client = clientProvider.get().provide();
        return oAuth2Client.clientName()
                .getValue(currentLocale.get().get(), key -> key)
                .orElse(oAuth2Client.clientId().id());
    }

    private StepResult handleGrantSuccess(Set<String> grantedScopes, Set<String> deniedScopes, Set<String> alwaysGrantedScopes) {
        // The submitted strings become OAuth2Scope values for the event, while the trail message
        // keeps the string sets.
        Set<OAuth2Scope> grantedUserScopes = grantedScopes.stream().map(OAuth2Scope::of).collect(Collectors.toSet());
        Set<OAuth2Scope> deniedUserScopes = deniedScopes.stream().map(OAuth2Scope::of).collect(Collectors.toSet());
        Set<OAuth2Scope> alwaysGrantedUserScopes = alwaysGrantedScopes.stream().map(OAuth2Scope::of).collect(Collectors.toSet());

        publishUserConsentEvent(grantedUserScopes, deniedUserScopes, alwaysGrantedUserScopes);
        logToUserTrail("User allowed access to OAuth 2.0 / OpenID Connect client " +
                LogUtil.quote(authorizationCodeGrantFlowSessionAttribute.get().request().clientId().id()) + ". " +
                "Granted scopes: " + grantedScopes + ". " +
                "Denied scopes: " + deniedScopes + ". " +
                "Scopes always granted by AS: " + alwaysGrantedScopes
        );
        // The flow attribute receives the union of user-granted and always-granted names. Example:
        // granted {email} and always {openid} give {email, openid}; denied scopes are left out.
        Set<String> allScopes = new HashSet<>(grantedScopes);
        allScopes.addAll(alwaysGrantedScopes);
        return handleSuccess(OAuth2Scope.convertToScopes(allScopes));
    }

    private void publishUserConsentEvent(Set<OAuth2Scope> grantedScopes, Set<OAuth2Scope> deniedScopes, Set<OAuth2Scope> alwaysGrantedScopes) {
        // Requires a known identity; with none, orElseThrow raises NoSuchElementException before
        // any event is published.
        UserId userId = principalInfo.get().getKnownIdentity().map(UserIdentity::id).orElseThrow();
        AuthorizationServerId authorizationServerId = authorizationCodeGrantFlowSessionAttribute.get().authorizationServerId();
        OAuth2ClientId oAuth2ClientId = authorizationCodeGrantFlowSessionAttribute.get().request().clientId();

        consentEventFactory.get().publishUserConsentEvent(userId, grantedScopes, deniedScopes, alwaysGrantedScopes, oAuth2ClientId, authorizationServerId);
    }

    private StepResult handleAutomaticGrantSuccess(Set<String> grantedScopes, Set<String> deniedScopes, Set<OAuth2Scope> alwaysGrantedScopes) {
        logToUserTrail("Access to OAuth 2.0 / OpenID Connect client " +
                LogUtil.quote(authorizationCodeGrantFlowSessionAttribute.get().request().clientId().id()) + " was granted automatically based on previously granted/denied consents. " +
                "Automatically granted scopes: " + grantedScopes + ". " +
                "Automatically denied scopes: " + deniedScopes + ". " +
                "Scopes always granted by AS: " + alwaysGrantedScopes.stream().map(OAuth2Scope::name).collect(Collectors.toSet())
        );

        // Concatenates granted names with always-granted names into one set, so duplicates
        // collapse before conversion back to scopes.
        Set<String> allScopes = Stream.concat(grantedScopes.stream(), alwaysGrantedScopes.stream().map(OAuth2Scope::name)).collect(Collectors.toSet());
        return handleSuccess(OAuth2Scope.convertToScopes(allScopes));
    }

    private StepResult handleSuccess(Set<OAuth2Scope> grantedScopes) {
        // Every success path ends here: the granted scopes are stored or merged into the flow
        // attributes first, and only then is the consent-required red flag taken down.
        flowSession.get().flowAttributes()
                .putOrMergeAttribute(new OAuth2AuthorizationCodeGrantConsentSessionAttribute(grantedScopes));
        flowSession.get().takeDownRedFlag(consentRequiredRedFlag.get());
        return stepResultFactory()
                .success()
                .build();
    }

    /**
     * Filter by a certain status
     *
     * @param scopes           all the scopes
     * @param consentStatusKey which consent status we want to filter by
     * @return filtered set
     */
    private Set<String> filterScopes(List<OAuth2ScopeAttribute> scopes, OAuth2ConsentStatus consentStatusKey) {
        // Example: openid GRANTED, email DENIED, phone UNDECIDED filtered by GRANTED give
        // {openid}; UNDECIDED entries never appear in either result.
        return scopes.stream()
                .filter(scope -> consentStatusKey.equals(scope.getConsentStatus()))
                .map(OAuth2ScopeAttribute::getScope)
                .collect(Collectors.toSet());
    }

    /**
     * Filters the initially present scopes and only returns those that were not granted by the user.
     *
     * @param grantableScopes the entire set of scopes that could have been granted by the user
     * @param grantedScopes   the scopes that were granted by the user
     * @return scopes that were not granted (by the user)
     */
    private Set<String> getDeniedScopes(List<OAuth2ScopeAttribute> grantableScopes, Set<String> grantedScopes) {
        // Works on scope names, so the granted set must hold the same strings as the attributes'
        // getScope values.
        return grantableScopes.stream()
                .map(OAuth2ScopeAttribute::getScope)
                .filter(Predicate.not(grantedScopes::contains))
                .collect(Collectors.toSet());
    }

    private StepResult authorizationFailedWithError(OAuth2Error oAuth2Error) {
        // The error response is built from the client's effective redirect URI, its state and its
        // response mode, plus the state from the user-agent state service.
        OAuth2OidcAuthorizationRequestAttributes request = authorizationCodeGrantFlowSessionAttribute.get().request();
        OAuth2ErrorResponseBuilder errorResponseBuilder = errorResponseBuilder(sessionStateService.get().state(), request.clientId(),
                request.effectiveRedirectUri(), request.state(), request.responseMode()
        );
        // Each failure is written to the signing log with the OAuth 2.0 error parameter value
        // before the response is built.
        signingLogger.get().log("OAuth 2.0 authorization failed in consent step with error: " + oAuth2Error.getParameterValue());

        OAuth2Response response = errorResponseBuilder.buildResponse(oAuth2Error);
        StepResultBuilder stepResultBuilder = stepResultFactory()
                .fail(OAUTH2_AUTHORIZATION_SERVER_AUTHORIZATION_FAILED)
                .addAdditionalAttribute("clientRedirectUri", response.redirectUri());
        // Form-post parameters are attached only when the built response has them; otherwise the
        // client redirect URI alone carries the error.
        response.formPostParams().ifPresent(params ->
                stepResultBuilder.addAdditionalAttribute("formPostParameters", params)
        );

        return stepResultBuilder.build();
    }

    private void logToUserTrail(String message) {
        // Passes the known user's id value as the first argument; without a known identity
        // orElseThrow raises NoSuchElementException and nothing is logged.
        userTrailLogger.accept(
                principalInfo.get().getKnownIdentity().map(u -> u.id().getValue()).orElseThrow(),
                message
        );
    }

    private Boolean isStorageFlagEnabled() {
        // Returns false when no consent config exists, so storage reads and writes depend on a
        // present config with the flag enabled.
        return consentConfig.get().map(OAuth2ConsentConfig::isEnableConsentStorage).orElse(false);
    }

}
