/*
 * Returns one WAF credential whose name, idle timeout and lifetime come from a fixed configuration
 * object, whoever is logged in. The nested configuration is made through builder(name), which
 * starts from the name with both timeouts empty and lets callers set either one before build.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialTimeout;
import com.taldezo.iam.login.application.configuration.targetapp.StaticWafCredentialProviderConfig;

import jakarta.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.List;
import java.util.Optional;

@LogicForConfig(StaticWafCredentialProviderConfig.class)
public final class StaticWafCredentialProvider implements WafCredentialProvider {

    private final StaticWafCredentialProviderConfiguration config;

    @Inject
    public StaticWafCredentialProvider(StaticWafCredentialProviderConfiguration config) {
        this.config = config;
    }

    @Override
    public List<WafCredential> getCredentials() {
        // The result is always a one-element immutable list, and the timeout is built from the
        // configured idle timeout and lifetime as stored, empty ones included.
        return List.of(WafCredential.builder(config.getWafCredentialName())
                                    .credentialTimeout(WafCredentialTimeout.wafCredentialTimeout(config.getIdleTimeout(), config.getLifetime()))
                                    .build());
    }

    /**
     * builderMethodName = "" stops Lombok from generating a no-argument builder(), so
     * builder(String) below is the entry point for building a configuration.
     */
    @Getter
    @AllArgsConstructor
    @Builder(toBuilder = true, builderMethodName = "")
    public static final class StaticWafCredentialProviderConfiguration {
        private final String wafCredentialName;
        private final Optional<WafCredentialLifetime> lifetime;
        private final Optional<WafCredentialIdleTimeout> idleTimeout;

        /**
         * Sets both timeouts to Optional.empty(), so a builder that never sets them produces empty
         * optionals rather than null fields.
         */
        private StaticWafCredentialProviderConfiguration(String wafCredentialName) {
            this.wafCredentialName = wafCredentialName;
            lifetime = Optional.empty();
            idleTimeout = Optional.empty();
        }

        /**
         * Makes a throwaway instance and turns it into a builder with toBuilder, so the builder
         * starts with the name filled in.
         */
        public static StaticWafCredentialProviderConfigurationBuilder builder(String wafCredentialName) {
            return new StaticWafCredentialProviderConfiguration(wafCredentialName).toBuilder();
        }
    }
}
