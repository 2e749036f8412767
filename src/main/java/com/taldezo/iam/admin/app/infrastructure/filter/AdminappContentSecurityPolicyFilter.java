/*
 * Adapts the shared content-security-policy filter to the Adminapp by supplying an injector
 * factory built from this webapp's servlet context. The servlet container uses the no-argument
 * constructor, while tests pass a ready factory and the enabled flag straight to the base class.
 */
package com.taldezo.iam.admin.app.infrastructure.filter;

import com.taldezo.iam.admin.app.infrastructure.session.AdminappServletInjectorFactory;
import com.taldezo.iam.common.infrastructure.csp.ContentSecurityPolicyFilter;
import com.taldezo.iam.common.infrastructure.servlet.ServletInjectorFactory;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.FilterConfig;

/**
 * @see ContentSecurityPolicyFilter
 */
public final class AdminappContentSecurityPolicyFilter extends ContentSecurityPolicyFilter {

    /**
     * @see ContentSecurityPolicyFilter#ContentSecurityPolicyFilter()
     */
    @SuppressFBWarnings(justification = "generated code")
    // used by Servlet container
    public AdminappContentSecurityPolicyFilter() {
        super();
    }

    /**
     * Test-only entry point that skips initInjectorFactory by handing the factory and the enabled
     * switch directly to the base constructor.
     */
    @VisibleForTesting
    AdminappContentSecurityPolicyFilter(ServletInjectorFactory injectorFactory, boolean enabled) {
        super(injectorFactory, enabled);
    }

    @Override
    protected AdminappServletInjectorFactory initInjectorFactory(FilterConfig filterConfig) {
        // Binds the factory to the servlet context taken from the filter configuration.
        return new AdminappServletInjectorFactory(filterConfig.getServletContext());
    }
}
