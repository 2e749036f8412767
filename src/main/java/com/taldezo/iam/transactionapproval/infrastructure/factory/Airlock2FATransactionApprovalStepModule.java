/*
 * Wires the Airlock 2FA approval step for transaction approval. Config values are turned into the
 * settings, actions, errors and session objects the approval step injects, and concrete
 * implementations are bound for the approval, authentication, QR-code reading and auth-token-id
 * services. Airlock2FASettings is read from the step config and feeds both the step settings and
 * the authentication-status settings. Only bindings marked @Exposed or passed to expose() are
 * visible outside this module; the rest serve dependencies inside it. configure() runs the base
 * class's configure first, so its bindings are kept.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.SimpleAuthenticationMethod;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatusSettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalAuthTokenIdService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.AuthenticationStatusService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.Airlock2FAApprovalServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.Airlock2FAAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiDeviceManagementRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiPreAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeMessageApprovalRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStep;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStepSession;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStepSettings;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.taldezo.iam.transactionapproval.application.configuration.airlock2fa.Airlock2FATransactionApprovalStepConfig;
import com.taldezo.iam.transactionapproval.infrastructure.rest.Airlock2FATransactionApprovalAuthTokenIdServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(Airlock2FATransactionApprovalStepConfig.class)
public final class Airlock2FATransactionApprovalStepModule extends Airlock2FAModuleForConfigBase {

    @Provides
    @Exposed
    AuthenticationMethod provideAuthenticationMethod() {
        // The method id and description are fixed here rather than taken from config.
        return new SimpleAuthenticationMethod("AIRLOCK_2FA", "transaction approval with Airlock 2FA");
    }

    /**
     * Not exposed: it is used only inside this module, by the step-settings and
     * authentication-status providers.
     */
    @Provides
    Airlock2FASettings provideAirlock2faSettings(Airlock2FATransactionApprovalStepConfig config) {
        return config.getAirlock2faSettings();
    }

    /**
     * Uses the try variant of the helper and returns an Optional, so consumers must check whether
     * a step session exists before using it.
     */
    @Exposed
    @Provides
    Optional<Airlock2FAApprovalStepSession> provideAirlock2FAApprovalStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.tryRetrieveStepSession(flowSession, Airlock2FAApprovalStepSession.class);
    }

    /**
     * Combines per-step values from the step config with global Airlock 2FA values such as payload
     * encryption and bypass mode. The argument order must match the Airlock2FAApprovalStepSettings
     * and Airlock2FADeviceSettings constructors.
     */
    @Provides
    @Exposed
    Airlock2FAApprovalStepSettings provideAirlock2FAApprovalStepSettings(Airlock2FATransactionApprovalStepConfig config, Airlock2FASettings airlock2FASettings) {
        return new Airlock2FAApprovalStepSettings(
                new Airlock2FADeviceSettings(
                        config.getApprovalFactors(),
                        config.getCooldownSettings(),
                        airlock2FASettings.getPayloadEncryptionSettings()
                ),
                config.getMobileOnlyRedirectUri(),
                config.getMobileOnlySchemeOverride(),
                airlock2FASettings.isAllowFuturaeBypassMode(),
                config.isEnablePushToAll(),
                config.getShortLivedOnlineQrCodeSettings()
        );
    }

    /**
     * The transaction-approval-specific actions come from a nested class of the step config; the
     * errors provider below follows the same pattern.
     */
    @Exposed
    @Provides
    Airlock2FAApprovalStep.Airlock2FAApprovalStepActions provideAirlock2FAApprovalStepActions() {
        return new Airlock2FATransactionApprovalStepConfig.Airlock2FATransactionApprovalStepActions();
    }

    @Exposed
    @Provides
    Airlock2FAApprovalStep.Airlock2FAApprovalStepErrors provideAirlock2FAApprovalStepErrors() {
        return new Airlock2FATransactionApprovalStepConfig.Airlock2FATransactionApprovalStepErrors();
    }

    /**
     * Carries only the fraud-lock flag from the Airlock 2FA settings and stays private to this
     * module.
     */
    @Provides
    AuthenticationStatusSettings provideAuthenticationStatusSettings(Airlock2FASettings airlock2FASettings) {
        return new AuthenticationStatusSettings(airlock2FASettings.isLockUserOnFraud());
    }

    /**
     * Wraps the token-id service bound in configure() in a present Optional, so anything injecting
     * the Optional type receives this implementation.
     */
    @Exposed
    @Provides
    Optional<Airlock2FAApprovalAuthTokenIdService> provideAirlock2FAApprovalAuthTokenIdService(Airlock2FAApprovalAuthTokenIdService service) {
        return Optional.of(service);
    }

    @Override
    protected void configure() {
        // Keeps the base-class bindings; removing this call would drop them from this module.
        super.configure();

        // The request factories are bound to themselves inside this private module and are not
        // exposed.
        bind(FuturaeAuthApiPreAuthenticationRequestFactory.class);
        bind(FuturaeAuthenticationRequestFactory.class);
        bind(FuturaeMessageApprovalRequestFactory.class);
        bind(FuturaeAuthApiDeviceManagementRequestFactory.class);

        // Besides AuthenticationStatusService, this approval service is the only service bound in
        // configure() that is exposed.
        bind(Airlock2FAApprovalService.class).to(Airlock2FAApprovalServiceImpl.class);
        expose(Airlock2FAApprovalService.class);

        // The authentication service and the QR-code reader stay private to this module.
        bind(Airlock2FAAuthenticationService.class).to(Airlock2FAAuthenticationServiceImpl.class);

        bind(QrCodeImageReader.class).to(QrCodeImageReaderImpl.class);

        // Internal binding that the Optional provider above consumes.
        bind(Airlock2FAApprovalAuthTokenIdService.class).to(Airlock2FATransactionApprovalAuthTokenIdServiceImpl.class);

        bind(AuthenticationStatusService.class);
        expose(AuthenticationStatusService.class);
    }
}
