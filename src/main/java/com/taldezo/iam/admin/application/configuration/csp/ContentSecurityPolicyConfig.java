/*
 * Supplies the Adminapp's content security policy, or an empty Optional when none applies.
 */
package com.taldezo.iam.admin.application.configuration.csp;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicy;

import java.util.Optional;

public interface ContentSecurityPolicyConfig {

    Optional<ContentSecurityPolicy> getPolicy();
}
