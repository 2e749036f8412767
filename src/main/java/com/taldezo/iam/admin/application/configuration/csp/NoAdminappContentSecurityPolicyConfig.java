/*
 * Plugin variant that disables the Adminapp content security policy: getPolicy always returns an
 * empty Optional, unlike the configurable variant, which always returns a present policy.
 */
package com.taldezo.iam.admin.application.configuration.csp;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicy;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
      description = "Disables the Content Security Policy (CSP) for the Adminapp.",
      displayName = "No Adminapp Content Security Policy"
)
@Builder
@NoArgsConstructor
public final class NoAdminappContentSecurityPolicyConfig implements ContentSecurityPolicyConfig {

    @Override
    public Optional<ContentSecurityPolicy> getPolicy() {

        // Nothing is configured here, so this result is the same on every call.
        return Optional.empty();
    }
}
