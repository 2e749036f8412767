/*
 * Servlet filter that, for each request it does not exclude, asks the content security policy
 * service from the injector factory to apply its policy, then passes the request down the chain.
 * Subclasses supply the factory through initInjectorFactory, which init calls once. Subclasses may
 * also skip more requests by overriding isAdditionallyExcluded.
 */
package com.taldezo.iam.common.infrastructure.csp;

import com.taldezo.iam.common.infrastructure.RequestPathUtil;
import com.taldezo.iam.common.infrastructure.servlet.ServletInjectorFactory;
import com.taldezo.iam.core.misc.util.config.Config;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.function.Supplier;

public abstract class ContentSecurityPolicyFilter implements Filter {

    private ServletInjectorFactory injectorFactory;
    /**
     * Queried on every request: the no-argument constructor defers to Config.isActive at each
     * call, while the other constructor fixes the value it is given.
     */
    private final Supplier<Boolean> active;

    protected ContentSecurityPolicyFilter() {
        this.active = Config::isActive;
    }

    protected ContentSecurityPolicyFilter(ServletInjectorFactory injectorFactory, boolean active) {
        this.injectorFactory = injectorFactory;
        this.active = () -> active;
    }

    protected abstract ServletInjectorFactory initInjectorFactory(FilterConfig filterConfig);

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if(!active.get() || RequestPathUtil.isJerseyCall(request) || RequestPathUtil.isStaticAsset(request) || isAdditionallyExcluded(request)) {
            chain.doFilter(request, response);
        }
        else {
            // Runs before the chain so the header is set before downstream code can commit the
            // response.
            injectorFactory.getContentSecurityPolicyService().applyPolicy();
            chain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Replaces any factory passed to the constructor, so whatever init returns is the factory
        // used.
        this.injectorFactory = initInjectorFactory(filterConfig);
    }

    protected boolean isAdditionallyExcluded(ServletRequest request) {
        return false;
    }
}
