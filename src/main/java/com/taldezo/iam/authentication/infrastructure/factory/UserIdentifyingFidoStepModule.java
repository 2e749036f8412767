/*
 * Assembles the FIDO (WebAuthn) machinery for a step that identifies the user by a FIDO
 * credential, with UserIdentifyingFidoStepConfig as the single source of settings. Most providers
 * form a chain. The step config yields its FidoSettingsConfig, which yields timeouts, transports,
 * the relying party id and name, origins, the attestation size limit and the repository config.
 * The repository config in turn yields repository settings with a jOOQ configuration. configure
 * binds the repository, relying party, authentication service and logger interfaces, including the
 * Yubico WebAuthn CredentialRepository. Only the step session, conditional settings, result
 * factory, relying party id and name, step actions and errors, and three bound services are
 * exposed; everything else stays private to this module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepActions;
import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepErrors;
import com.taldezo.iam.authentication.application.configuration.identification.UserIdentifyingFidoStepConfig;
import com.taldezo.iam.authentication.domain.model.identification.UserIdentifyingFidoStepSession;
import com.taldezo.iam.authentication.domain.model.password.ConditionalFidoSettings;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoChallengeGenerator;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialAuthenticationSettings;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoOrigin;
import com.taldezo.iam.factor.domain.model.fido.FidoRandomChallengeGenerator;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingPartyName;
import com.taldezo.iam.factor.domain.model.fido.FidoTimeout;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoNewAttestationObjectFactory;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoNewAttestationObjectFactoryImpl;
import com.taldezo.iam.factor.domain.service.fido.FidoAuthenticationService;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoJooqConfigFactory;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoRepositorySettings;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoCredentialRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.FidoUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.service.fido.YubicoCredentialRepository;
import com.taldezo.iam.factor.infrastructure.service.fido.YubicoRelyingParty;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLogger;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLoggerImpl;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.yubico.webauthn.CredentialRepository;

import java.util.Optional;
import java.util.Set;

/**
 * Specialized Fido step module for user-identifying Fido.
 *
 * @see UserIdentifyingFidoStepConfig
 * @see UserIdentifyingFidoStepSession
 * @see FidoCheckingStep.FidoStepActions
 * @see FidoCheckingStep.FidoStepErrors
 * @see FidoCredentialRepository
 * @see FidoUserRepository
 * @see CredentialRepository
 */
@ModuleForConfig(UserIdentifyingFidoStepConfig.class)
public class UserIdentifyingFidoStepModule extends PrivateModule {

    /**
     * Reads this step's own session from the shared FlowSession. The Optional variant below is for
     * injectees that must cope with the session not being there.
     */
    @Exposed
    @Provides
    UserIdentifyingFidoStepSession provideStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, UserIdentifyingFidoStepSession.class);
    }

    @Exposed
    @Provides
    Optional<UserIdentifyingFidoStepSession> provideStepSessionAsOptional(FlowSession flowSession) {
        return StepSessionModuleHelper.tryRetrieveStepSession(flowSession, UserIdentifyingFidoStepSession.class);
    }

    /**
     * The tags for identification success and for FIDO authentication success come from the step
     * config. The default authentication method is fixed to UNSPECIFIED rather than configured.
     */
    @Exposed
    @Provides
    ConditionalFidoSettings provideConditionalFidoSettings(UserIdentifyingFidoStepConfig config) {
        return ConditionalFidoSettings
                .builder()
                .primaryTagsOnSuccess(config.getTagsOnUserIdentifySuccess())
                .tagsOnFidoAuthSuccess(config.getTagsOnFidoAuthSuccess())
                .defaultAuthMethod(KnownAuthenticationMethods.UNSPECIFIED)
                .build();
    }

    /**
     * Results of this step are built for the USERNAME factor, whereas the password module builds
     * them for PASSWORD.
     */
    @Exposed
    @Provides
    AuthenticationStepResultFactory provideAuthenticationStepResultFactory() {
        return AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.USERNAME);
    }

    /**
     * Not exposed: the nested FIDO settings feed only the private providers below, so the
     * enclosing injector never sees a FidoSettingsConfig from this module.
     */
    @Provides
    FidoSettingsConfig provideFidoSettingsConfig(UserIdentifyingFidoStepConfig stepConfig) {
        return stepConfig.getFidoSettings();
    }

    /**
     * Combines three config values into one settings object. The raw timeout value goes through
     * FidoTimeout.timeout before it is stored.
     */
    @Provides
    FidoCredentialAuthenticationSettings provideFidoAuthenticationSettings(FidoSettingsConfig fidoConfig) {
        return FidoCredentialAuthenticationSettings
                .builder()
                .authenticationTimeout(FidoTimeout.timeout(fidoConfig.getAuthenticationTimeout()))
                .userVerification(fidoConfig.getAuthenticationUserVerificationPreference())
                .transports(fidoConfig.getAllowedAuthenticationTransports())
                .build();
    }

    /**
     * The relying party id and name are exposed, unlike origins and the other derived settings, so
     * code outside this module can inject them.
     */
    @Provides
    @Exposed
    FidoRelyingPartyId provideFidoRelyingPartyId(FidoSettingsConfig fidoConfig) {
        return FidoRelyingPartyId.relyingPartyId(fidoConfig.getRelyingPartyId());
    }

    @Provides
    @Exposed
    FidoRelyingPartyName provideFidoRelyingPartyName(FidoSettingsConfig fidoConfig) {
        return FidoRelyingPartyName.relyingPartyName(fidoConfig.getRelyingPartyName());
    }

    @Provides
    Set<FidoOrigin> provideFidoOrigins(FidoSettingsConfig fidoConfig) {
        return fidoConfig.getAllOrigins();
    }

    @Provides
    FidoRepositoryConfig provideFidoRepositoryConfig(FidoSettingsConfig fidoConfig) {
        return fidoConfig.getRepository();
    }

    /**
     * The jOOQ configuration is created through FidoJooqConfigFactory each time these settings are
     * provisioned, because the method has no scope. It is paired with the persist-transports flag.
     */
    @Provides
    FidoRepositorySettings provideFidoRepositorySettings(FidoRepositoryConfig repositoryConfig) {
        return new FidoRepositorySettings(
                FidoJooqConfigFactory.createJooqConfig(repositoryConfig),
                repositoryConfig.isPersistTransports()
        );
    }

    /**
     * Challenges come from a generator backed by SecureRandomNonceGenerator, and a new pair of
     * these objects is built for each injection.
     */
    @Provides
    FidoChallengeGenerator provideFidoChallengeGenerator() {
        return new FidoRandomChallengeGenerator(new SecureRandomNonceGenerator());
    }

    /**
     * Passes the configured maximum attestation object size, in bytes, to the factory.
     */
    @Provides
    FidoNewAttestationObjectFactory provideFidoAttestationObjectFactory(FidoSettingsConfig fidoConfig) {
        return FidoNewAttestationObjectFactoryImpl.fidoNewAttestationObjectFactory(fidoConfig.getMaximumAttestationObjectSizeInBytes());
    }

    /**
     * Actions and errors reuse the constants of the FIDO authentication step configuration, so
     * this step reports the same actions and errors as that step.
     */
    @Provides
    @Exposed
    FidoCheckingStep.FidoStepActions provideFidoStepActions() {
        return FidoAuthenticationStepActions.FIDO_AUTHENTICATION_STEP_ACTIONS;
    }

    @Provides
    @Exposed
    FidoCheckingStep.FidoStepErrors provideFidoStepErrors() {
        return FidoAuthenticationStepErrors.FIDO_AUTHENTICATION_STEP_ERRORS;
    }

    /**
     * The credential repositories and the relying party have no expose call, so they can be
     * injected only inside this module. CredentialRepository is the Yubico WebAuthn library
     * interface, backed here by YubicoCredentialRepository.
     */
    @Override
    protected void configure() {
        bind(FidoUserRepository.class).to(FidoUserRepositoryImpl.class);
        expose(FidoUserRepository.class);
        bind(FidoCredentialRepository.class).to(FidoCredentialRepositoryImpl.class);
        bind(CredentialRepository.class).to(YubicoCredentialRepository.class);
        bind(FidoRelyingParty.class).to(YubicoRelyingParty.class);
        bind(FidoAuthenticationService.class).to(FidoAuthenticationServiceImpl.class);
        expose(FidoAuthenticationService.class);
        bind(FidoLoginLogger.class).to(FidoLoginLoggerImpl.class);
        expose(FidoLoginLogger.class);
    }
}
