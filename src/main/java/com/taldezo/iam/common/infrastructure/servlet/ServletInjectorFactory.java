/*
 * Exposes the service that generates Content Security Policy values to servlet-level code.
 */
package com.taldezo.iam.common.infrastructure.servlet;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyService;

public interface ServletInjectorFactory {
    /**
     * @return the CSP generating service.
     */
    ContentSecurityPolicyService getContentSecurityPolicyService();
}
