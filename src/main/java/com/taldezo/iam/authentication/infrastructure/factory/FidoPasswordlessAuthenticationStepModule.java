/*
 * Wires the FIDO passwordless authentication step. It pulls the step's session out of the flow
 * session, derives FIDO settings from the step config and binds repositories, the relying party
 * and the authentication service to their implementations. Most values flow from
 * FidoPasswordlessAuthenticationStepConfig through its nested FidoSettingsConfig, which feeds
 * timeout, user-verification, transport, relying-party, origin, repository and attestation-size
 * settings. Only the step session, the relying-party id and name, the action and error sets, the
 * user repository, the authentication service and the login logger are exposed; every other
 * binding stays inside this module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepActions;
import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepErrors;
import com.taldezo.iam.authentication.application.configuration.fido.FidoPasswordlessAuthenticationStepConfig;
import com.taldezo.iam.authentication.domain.model.fido.FidoChallengeSession;
import com.taldezo.iam.authentication.domain.model.fido.FidoPasswordlessAuthenticationStepSession;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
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

import java.util.Set;

/**
 * {@link PrivateModule} for the FIDO passwordless authentication.
 */
@ModuleForConfig(FidoPasswordlessAuthenticationStepConfig.class)
public final class FidoPasswordlessAuthenticationStepModule extends PrivateModule {

    /**
     * The session is retrieved as FidoPasswordlessAuthenticationStepSession but exposed under the
     * FidoChallengeSession key, so consumers see it only through that type.
     */
    @Exposed
    @Provides
    FidoChallengeSession provideFidoAuthenticationStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, FidoPasswordlessAuthenticationStepSession.class);
    }

    /**
     * Private hub: the other FIDO providers take their settings from this nested config rather
     * than from the step config directly.
     */
    @Provides
    FidoSettingsConfig provideFidoSettings(FidoPasswordlessAuthenticationStepConfig stepConfig) {
        return stepConfig.getFidoSettings();
    }

    /**
     * Private; combines the authentication timeout, the user-verification preference and the
     * allowed transports from the config into one settings value.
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
     * The relying-party id and name are exposed, unlike the origins and authentication settings,
     * which are only visible inside this module.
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
     * Builds the jOOQ configuration from the repository config and pairs it with the flag that
     * controls whether transports are persisted.
     */
    @Provides
    FidoRepositorySettings provideFidoRepositorySettings(FidoRepositoryConfig repositoryConfig) {
        return new FidoRepositorySettings(FidoJooqConfigFactory.createJooqConfig(repositoryConfig),
                repositoryConfig.isPersistTransports());
    }

    /**
     * The provider has no scope, so each injection creates a new generator wrapping a new
     * SecureRandomNonceGenerator.
     */
    @Provides
    FidoChallengeGenerator provideFidoChallengeGenerator() {
        return new FidoRandomChallengeGenerator(new SecureRandomNonceGenerator());
    }

    /**
     * Passes the configured maximum attestation object size in bytes to the factory.
     */
    @Provides
    FidoNewAttestationObjectFactory provideFidoAttestationObjectFactory(FidoSettingsConfig fidoConfig) {
        return FidoNewAttestationObjectFactoryImpl.fidoNewAttestationObjectFactory(fidoConfig.getMaximumAttestationObjectSizeInBytes());
    }

    /**
     * Same constants as FidoAuthenticationStepModule, so the password and passwordless FIDO
     * variants share actions and errors.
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
     * Interface-to-implementation bindings; of these, only the user repository, authentication
     * service and login logger are exposed, while the credential repositories and relying party
     * stay private to this module.
     */
    @Override
    protected void configure() {
        bind(FidoUserRepository.class).to(FidoUserRepositoryImpl.class);
        expose(FidoUserRepository.class);

        bind(FidoCredentialRepository.class).to(FidoCredentialRepositoryImpl.class);

        // Binds the Yubico WebAuthn library's CredentialRepository interface, not one of this
        // codebase's own interfaces, to YubicoCredentialRepository.
        bind(CredentialRepository.class).to(YubicoCredentialRepository.class);

        bind(FidoRelyingParty.class).to(YubicoRelyingParty.class);

        bind(FidoAuthenticationService.class).to(FidoAuthenticationServiceImpl.class);
        expose(FidoAuthenticationService.class);

        bind(FidoLoginLogger.class).to(FidoLoginLoggerImpl.class);
        expose(FidoLoginLogger.class);
    }
}
