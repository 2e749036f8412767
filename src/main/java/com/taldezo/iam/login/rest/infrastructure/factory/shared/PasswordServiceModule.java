/*
 * Supplies, once per HTTP request, the configured password service with the configured password
 * policy applied to it, or an empty Optional when no service is configured. The policy is pushed
 * into the service before the service is handed out. A service that rejects the policy produces a
 * configuration error, not an empty result. The private module exposes only this one binding.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class PasswordServiceModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    Optional<PasswordService> provide(final LoginappRestConfigSpec loginappRestConfig) {
        if (loginappRestConfig.getPasswordService().isPresent()) {
            final PasswordService passwordService = loginappRestConfig.getPasswordService().get();
            final PasswordPolicy passwordPolicy = loginappRestConfig
                .getPasswordPolicy()
                .orElse(null);
            try {
                passwordService.setPasswordPolicy(passwordPolicy);
                return Optional.of(passwordService);
            } catch (PasswordServiceException e) {
                // handlePasswordServiceException always throws, so this path never reaches the
                // empty return below.
                handlePasswordServiceException(passwordService.getClass().getName(), passwordPolicy, e);
            }
        }
        return Optional.empty();
    }

    @Override
    protected void configure() {
    }

    private void handlePasswordServiceException(final String serviceName, final PasswordPolicy passwordPolicy,
        final PasswordServiceException e) {
        final String msg;
        // The message names the policy class when one was configured; otherwise it reports that
        // running without a policy is not allowed. In both cases the original exception is kept as
        // the cause.
        if (passwordPolicy != null) {
            msg = String.format(
                "The configured password policy \"%s\" cannot be used with the configured service \"%s\".",
                passwordPolicy.getClass().getName(), serviceName);
        } else {
            msg = String.format(
                "It is not allowed to configure no password policy with the configured service \"%s\".", serviceName);
        }
        throw new ServiceConfigurationException(msg, e);
    }
}
