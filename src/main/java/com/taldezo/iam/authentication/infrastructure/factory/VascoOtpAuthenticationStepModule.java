/*
 * Supplies an OTP verification step with a token verifier built from VascoOtpAuthStepConfig and
 * with the authentication method that config names. OTP checks go through OtpVerificationService,
 * which is bound to TokenVerifierAdapter and exposed. The TokenVerifier and the OTP history
 * service stay private to this module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.vasco.VascoOtpAuthStepConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.tokenverifier.vasco.VascoTokenVerifier;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.flow.shared.domain.service.otp.NoOtpHistoryService;
import com.taldezo.iam.flow.shared.domain.service.otp.OtpHistoryService;
import com.taldezo.iam.flow.shared.domain.service.otp.OtpVerificationService;
import com.taldezo.iam.flow.shared.domain.service.otp.TokenVerifierAdapter;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(VascoOtpAuthStepConfig.class)
public final class VascoOtpAuthenticationStepModule extends PrivateModule {

    @Provides
    TokenVerifier provideTokenVerifier(VascoOtpAuthStepConfig config) {
        return PluginPropertyBuilderInitializer.pluginBuilder(VascoTokenVerifier.VascoTokenVerifierBuilder.class)
                .vascoHandler(config.getVascoHandler())
                .tokenDataProvider(config.getTokenDataProvider())
                .build();

    }

    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(VascoOtpAuthStepConfig config) {
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Override
    protected void configure() {
        // The history service is bound to NoOtpHistoryService and stays private to the module.
        bind(OtpHistoryService.class).to(NoOtpHistoryService.class);

        bind(OtpVerificationService.class).to(TokenVerifierAdapter.class);
        expose(OtpVerificationService.class);
    }
}
