/*
 * Provides the device token authentication step with its step session, step settings and
 * DeviceTokenAuthenticationService. It repeats the token setting providers of the condition
 * module, fed here from DeviceTokenAuthStepConfig. The two do not clash because each private
 * module keeps its own bindings. Only the step session, the step settings and the service are
 * exposed.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.devicetoken.DeviceTokenAuthStepConfig;
import com.taldezo.iam.authentication.domain.model.devicetoken.DeviceTokenAuthStepSettings;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmEc;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenAuthStepSession;
import com.taldezo.iam.flow.shared.domain.service.devicetoken.DeviceTokenAuthenticationService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.Duration;
import java.util.Set;

/**
 * Instantiates a service which can be used as flow which presents device token registration/authentication.
 */
@ModuleForConfig(DeviceTokenAuthStepConfig.class)
public final class DeviceTokenFlowAuthenticationServiceModule extends PrivateModule {

    @Exposed
    @Provides
    DeviceTokenAuthStepSession provideDeviceTokenAuthStepSession(FlowSession flowSession) {
        // Takes the step session from the current flow session by its class, through the shared
        // helper.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, DeviceTokenAuthStepSession.class);
    }

    @Provides
    DeviceTokenSettings provideDeviceTokenSettings(DeviceTokenAuthStepConfig config) {
        // Null settings are reported as a configuration error with this message when a dependent
        // is first injected.
        return ServiceConfigurationException.checkNotNull(config.getDeviceTokenSettings(),
                "Device token registration/authentication not configured.");
    }

    @Provides
    @Exposed
    DeviceTokenAuthStepSettings provideStepSettings(final DeviceTokenAuthStepConfig config) {
        // Combines the fail-on-challenge-retrieve flag with the authentication method resolved
        // from the configured method ID.
        return DeviceTokenAuthStepSettings.builder()
                .failOnChallengeRetrieve(config.isFailOnChallengeRetrieve())
                .authenticationMethod(AuthenticationMethodFactory.authMethodFor(
                        config.getAuthenticationMethodId()))
                .build();
    }

    @Provides
    TokenDataProvider provideTokenDataProvider(DeviceTokenSettings deviceTokenSettings) {
        // The token data provider, algorithms and validity are all read from the same checked
        // settings, so each fails the same way when settings are missing.
        return deviceTokenSettings.getTokenDataProvider();
    }

    @Provides
    Set<JwsAlgorithmEc> provideAllowedSignatureAlgorithms(DeviceTokenSettings deviceTokenSettings) {
        return deviceTokenSettings.getAllowedSignatureAlgorithms();
    }

    @Provides
    Duration provideTokenValidity(DeviceTokenSettings deviceTokenSettings) {
        return deviceTokenSettings.getTokenValidity();
    }

    @Override
    protected void configure() {
        // Guice constructs the service with the private token bindings above, and only the service
        // is published to the parent injector.
        bind(DeviceTokenAuthenticationService.class);
        expose(DeviceTokenAuthenticationService.class);
    }
}
