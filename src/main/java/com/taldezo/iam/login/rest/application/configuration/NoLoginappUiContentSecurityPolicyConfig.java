/*
 * Plugin configuration that implements the Loginapp UI policy interface without ever supplying a
 * ContentSecurityPolicy. It has no properties, so instances from the builder and from the no-args
 * constructor behave the same.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicy;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * Configuration for no Content Security Policy (CSP) to be set for Loginapp UI.
 */
@Builder
@NoArgsConstructor(force = true)
@Plugin(displayName = "No Loginapp UI Content Security Policy", description = "Disables the Content Security Policy (CSP) for the Loginapp UI.")
public class NoLoginappUiContentSecurityPolicyConfig implements LoginRestUiContentSecurityPolicy {

    @Override
    public Optional<ContentSecurityPolicy> contentSecurityPolicy() {
        // The result is always empty and reads no state, so every instance returns the same value
        // on every call.
        return Optional.empty();
    }
}
