/*
 * Wires the admin OATH OTP services. The TOTP and HOTP services are bound per request and exposed.
 * The token controller with id OATH_OTP is looked up among the configured token controllers and
 * privately supplies the OATH OTP settings. The exposed AuthenticationMethod, named OATH_OTP,
 * combines that controller with AdminOathOtpTokenServiceImpl.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.oathotp.OathOtpTokenController;
import com.taldezo.iam.admin.application.service.token.oathotp.AdminOathOtpTokenServiceImpl;
import com.taldezo.iam.admin.application.service.token.oathotp.AdminTotpTokenService;
import com.taldezo.iam.admin.application.service.token.oathotp.AdminTotpTokenServiceImpl;
import com.taldezo.iam.admin.application.service.token.oathotp.HotpTokenService;
import com.taldezo.iam.admin.application.service.token.oathotp.HotpTokenServiceImpl;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpAuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.Optional;

/**
 * Defines the admin OATH OTP token service.
 */
public class AdminOathOtpTokenServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(AdminTotpTokenService.class).to(AdminTotpTokenServiceImpl.class).in(RequestScoped.class);
        expose(AdminTotpTokenService.class);

        bind(HotpTokenService.class).to(HotpTokenServiceImpl.class).in(RequestScoped.class);
        expose(HotpTokenService.class);
    }

    /**
     * The provider is unscoped, so the lookup runs on every injection. If ofId finds nothing, the
     * empty Optional goes to ServiceConfigurationException.checkPresent with a must-be-configured
     * message. Both the settings provider and the authentication method depend on this provider.
     */
    @Provides
    OathOtpTokenController provideOathOtpTokenController(final TokenController.TokenControllers tokenControllers) {
        Optional<OathOtpTokenController> optionalTokenController = tokenController(tokenControllers);
        return ServiceConfigurationException.checkPresent(optionalTokenController,
            "OATH OTP token controller must be configured.");
    }

    /**
     * The settings are read from whatever controller the provider above returns. This provider is
     * unscoped, so the settings are read again on each injection.
     */
    @Provides
    OathOtpSettings provideOathOtpSettings(final OathOtpTokenController tokenController) {
        return tokenController.getOathOtpSettings();
    }

    /**
     * Request scope builds the authentication method once per request. Injections must use the
     * OATH_OTP qualifier to receive it.
     */
    @Provides
    @RequestScoped
    @Named("OATH_OTP")
    @Exposed
    AuthenticationMethod provideAuthMethod(final AdminOathOtpTokenServiceImpl service,
            final OathOtpTokenController tokenController) {
        return OathOtpAuthenticationMethod.builder().tokenController(tokenController).service(service).build();
    }

    /**
     * ofId returns an Optional that is empty when no controller is registered under the id
     * OATH_OTP.
     */
    private Optional<OathOtpTokenController> tokenController(final TokenController.TokenControllers tokenControllers) {
        return tokenControllers.ofId("OATH_OTP");
    }

}
