/*
 * Loginapp version of the shared CSP filter. When it is initialised from a FilterConfig, it builds
 * a LoginappServletInjectorFactory over the servlet context. It also adds requests that
 * RequestPathUtil identifies as MSOFBA calls to those the base filter leaves out.
 */
package com.taldezo.iam.login.app.infrastructure.filter;

import com.taldezo.iam.common.infrastructure.RequestPathUtil;
import com.taldezo.iam.common.infrastructure.csp.ContentSecurityPolicyFilter;
import com.taldezo.iam.common.infrastructure.servlet.ServletInjectorFactory;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletRequest;

/**
 * Content-Security-Policy (CSP) filter of the loginapp that additionally excludes MSOFBA calls.
 */
public class LoginappContentSecurityPolicyFilter extends ContentSecurityPolicyFilter {

    /**
     * Lets a test pass in its own injector factory and active flag, so no FilterConfig is needed.
     */
    @VisibleForTesting
    LoginappContentSecurityPolicyFilter(ServletInjectorFactory injectorFactory, boolean active) {
        super(injectorFactory, active);
    }

    public LoginappContentSecurityPolicyFilter() {
    }

    @Override
    protected LoginappServletInjectorFactory initInjectorFactory(FilterConfig filterConfig) {
        return new LoginappServletInjectorFactory(filterConfig.getServletContext());
    }

    @Override
    protected boolean isAdditionallyExcluded(ServletRequest request) {
        return RequestPathUtil.isMsofbaCall(request);
    }

}
