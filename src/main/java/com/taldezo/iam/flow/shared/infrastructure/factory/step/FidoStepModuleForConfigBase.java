package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.injection.SkipAutoRegistration;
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
import com.taldezo.iam.flow.shared.application.configuration.step.CommonFidoCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStepSession;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLogger;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLoggerImpl;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.yubico.webauthn.CredentialRepository;

import java.util.Set;

/**
 * Base class for flow steps that need FIDO2 support. Handles wiring up the FIDO-specific services, configurations and
 * repositories.
 */
@SkipAutoRegistration
public abstract class FidoStepModuleForConfigBase extends PrivateModule {

    /**
     * Provides the FIDO checking step session.
     *
     * @param flowSession The current flow session.
     * @return The FIDO checking step session.
     */
    @Exposed
    @Provides
    FidoCheckingStepSession provideFidoCheckingStepSession(FlowSession flowSession) {
        // The step session is read from the current flow session on each injection, because this
        // provider has no scope, and it is exposed so code outside this private module can inject
        // it.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, FidoCheckingStepSession.class);
    }

    /**
     * Provides the FIDO2 settings from the common FIDO checking step configuration.
     *
     * @param stepConfig The common FIDO checking step configuration.
     * @return The FIDO2 settings.
     */
    @Provides
    FidoSettingsConfig provideFidoSettings(CommonFidoCheckingStepConfig stepConfig) {
        return stepConfig.getFidoSettings();
    }

    /**
     * Provides the authentication settings for FIDO2.
     *
     * @param fidoConfig The FIDO2 settings configuration.
     * @return The authentication settings.
     */
    @Provides
    FidoCredentialAuthenticationSettings provideFidoAuthenticationSettings(FidoSettingsConfig fidoConfig) {
        // The raw configured timeout is wrapped by FidoTimeout.timeout, so any validation it does
        // happens when these settings are first injected, not at startup.
        return FidoCredentialAuthenticationSettings
                .builder()
                .authenticationTimeout(FidoTimeout.timeout(fidoConfig.getAuthenticationTimeout()))
                .userVerification(fidoConfig.getAuthenticationUserVerificationPreference())
                .transports(fidoConfig.getAllowedAuthenticationTransports())
                .build();
    }

    /**
     * Provides the relying party ID for FIDO2.
     *
     * @param fidoConfig The FIDO2 settings configuration.
     * @return The relying party ID.
     */
    @Provides
    @Exposed
    FidoRelyingPartyId provideFidoRelyingPartyId(FidoSettingsConfig fidoConfig) {
        // Exposed because code outside this private module needs the relying party ID; the origins
        // and repository settings below stay private.
        return FidoRelyingPartyId.relyingPartyId(fidoConfig.getRelyingPartyId());
    }

    /**
     * Provides the relying party name for FIDO2.
     *
     * @param fidoConfig The FIDO2 settings configuration.
     * @return The relying party name.
     */
    @Provides
    @Exposed
    FidoRelyingPartyName provideFidoRelyingPartyName(FidoSettingsConfig fidoConfig) {
        return FidoRelyingPartyName.relyingPartyName(fidoConfig.getRelyingPartyName());
    }

    /**
     * Provides the allowed origins for FIDO2.
     *
     * @param fidoConfig The FIDO2 settings configuration.
     * @return The allowed origins.
     */
    @Provides
    Set<FidoOrigin> provideFidoOrigins(FidoSettingsConfig fidoConfig) {
        return fidoConfig.getAllOrigins();
    }

    /**
     * Provides the FIDO2 repository configuration.
     *
     * @param fidoConfig The FIDO2 settings configuration.
     * @return The FIDO2 repository configuration.
     */
    @Provides
    FidoRepositoryConfig provideFidoRepositoryConfig(FidoSettingsConfig fidoConfig) {
        return fidoConfig.getRepository();
    }

    /**
     * Provides the FIDO repository settings.
     *
     * @param repositoryConfig The FIDO2 repository configuration.
     * @return The FIDO repository settings.
     */
    @Provides
    FidoRepositorySettings provideFidoRepositorySettings(FidoRepositoryConfig repositoryConfig) {
        // Unscoped, so every injection builds a new jOOQ configuration from the repository config
        // along with the flag for whether transports are persisted.
        return new FidoRepositorySettings(
                FidoJooqConfigFactory.createJooqConfig(repositoryConfig),
                repositoryConfig.isPersistTransports()
        );
    }

    /**
     * Provides the FIDO challenge generator.
     *
     * @return The FIDO challenge generator.
     */
    @Provides
    FidoChallengeGenerator provideFidoChallengeGenerator() {
        // A new generator with its own SecureRandomNonceGenerator is created per injection, so no
        // nonce source is shared between consumers.
        return new FidoRandomChallengeGenerator(new SecureRandomNonceGenerator());
    }

    /**
     * Provides the FIDO attestation object factory.
     *
     * @param fidoConfig The FIDO2 settings configuration.
     * @return The FIDO attestation object factory.
     */
    @Provides
    FidoNewAttestationObjectFactory provideFidoAttestationObjectFactory(FidoSettingsConfig fidoConfig) {
        // Attestation objects are limited by the configured maximum size in bytes, so that value
        // caps what a registration may submit.
        return FidoNewAttestationObjectFactoryImpl
                .fidoNewAttestationObjectFactory(fidoConfig.getMaximumAttestationObjectSizeInBytes());
    }

    /**
     * In a PrivateModule only exposed keys are visible to other modules; the credential
     * repositories and the relying party stay usable only by the bindings inside this module.
     */
    @Override
    protected void configure() {
        // Bind FIDO-related services and repositories
        bind(FidoUserRepository.class).to(FidoUserRepositoryImpl.class);
        expose(FidoUserRepository.class);
        bind(FidoCredentialRepository.class).to(FidoCredentialRepositoryImpl.class);
        // Binds the Yubico WebAuthn library's CredentialRepository interface to the adapter, so
        // the library reads credentials through this module's repositories.
        bind(CredentialRepository.class).to(YubicoCredentialRepository.class);
        bind(FidoRelyingParty.class).to(YubicoRelyingParty.class);
        bind(FidoAuthenticationService.class).to(FidoAuthenticationServiceImpl.class);

        // Expose FIDO services to other modules
        expose(FidoAuthenticationService.class);

        // FIDO login logging
        bind(FidoLoginLogger.class).to(FidoLoginLoggerImpl.class);
        expose(FidoLoginLogger.class);
    }
}
