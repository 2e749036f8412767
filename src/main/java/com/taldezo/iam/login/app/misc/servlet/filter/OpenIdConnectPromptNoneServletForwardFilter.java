/*
 * Intercepts authorization requests whose path ends in oauth2/v3/<id>/authorize and whose query
 * has exactly one prompt value of none, and forwards them to a REST authorize endpoint for that
 * authorization server. Requests with a single response_mode of form_post continue down the filter
 * chain unchanged, and so do requests with any other path or prompt. Requests whose id fails
 * validation or is absent from configuration also continue unchanged. The id is taken from the
 * path, URL-decoded, checked against a character whitelist and looked up in the configuration
 * context from the injector factory, which init must create before doFilter runs.
 */
package com.taldezo.iam.login.app.misc.servlet.filter;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.infrastructure.filter.LoginappServletInjectorFactory;
import com.taldezo.iam.login.app.misc.configuration.OAuth2AuthorizationServersConfig;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Forwards OpenID Connect authorization requests with {@code prompt=none} (unless the response mode is
 * "form_post") to the dedicated prompt=none endpoint of the configured Authorization Server.
 */
public final class OpenIdConnectPromptNoneServletForwardFilter extends HttpFilter {

    /**
     * Must match the whole request URI, and group 1 is the single segment between v3/ and
     * /authorize. For example, /login/oauth2/v3/main/authorize/ gives main, and a segment
     * containing a slash cannot match.
     */
    private static final Pattern AS_ID_PARSER = Pattern.compile(".*/oauth2/v3/([^/]+)/authorize/?");
    /**
     * Applied to the decoded id, so an encoded slash such as a%2Fb becomes a/b and is rejected.
     */
    private static final Pattern AS_ID_VALIDATOR = Pattern.compile("[a-zA-Z0-9-._]+");
    private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectPromptNoneServletForwardFilter.class);

    private LoginappServletInjectorFactory injectorFactory;

    // This explicit constructor is needed for framework usage
    public OpenIdConnectPromptNoneServletForwardFilter() {
    }

    @VisibleForTesting
    OpenIdConnectPromptNoneServletForwardFilter(final LoginappServletInjectorFactory injectorFactory) {
        this.injectorFactory = injectorFactory;
    }

    @Override
    public void init(final FilterConfig filterConfig) {
        // Instances the container creates get their injector factory only here, because the
        // no-argument constructor leaves it null.
        this.injectorFactory = new LoginappServletInjectorFactory(filterConfig.getServletContext());
    }

    @Override
    protected void doFilter(final HttpServletRequest request,
                            final HttpServletResponse response,
                            final FilterChain chain) throws IOException, ServletException {
        if (isAuthorizationRequestWithPromptNone(request) && !isResponseModeFormPost(request)) {
            forwardToPromptNoneEndpoint(request, response, chain);
        } else {
            chain.doFilter(request, response);
        }
    }

    @SuppressFBWarnings(value = "REQUESTDISPATCHER_FILE_DISCLOSURE",
                        justification = "The AuthorizationServerId has been validated and must exist in config before it is used in the new URL.")
    private void forwardToPromptNoneEndpoint(
            final HttpServletRequest request,
            final ServletResponse response,
            final FilterChain chain
    ) throws ServletException, IOException {
        // doFilter already checked that the URI matches AS_ID_PARSER, so an empty result here
        // means the decoded id failed validation.
        final Optional<AuthorizationServerId> authorizationServerId = parseAuthorizationServerId(request.getRequestURI());
        if (authorizationServerId.isPresent() && authorizationServerExists(authorizationServerId.get())) {
            LOG.info("Forwarding OpenID Connect request to dedicated prompt=none endpoint.");
            // The original query string is passed through unchanged, so prompt=none and every
            // other parameter reach the target endpoint.
            String forwardUrl = createForwardUrl(authorizationServerId.get(), request.getQueryString());
            // A dispatcher path starting with / is resolved against the context root, and after
            // forwarding the rest of this filter chain is not invoked.
            request.getRequestDispatcher(forwardUrl).forward(request, response);
        } else {
            LOG.debug("Not forwarding OpenID Connect request because Authorization Server not configured.");
            chain.doFilter(request, response);
        }
    }

    private static boolean isAuthorizationRequestWithPromptNone(final HttpServletRequest request) {
        if (!AS_ID_PARSER.matcher(request.getRequestURI()).matches()) {
            return false;
        }
        final Map<String, String[]> queryParameters = ServletUtils.parseQueryString(request.getQueryString());
        final String[] promptValues = queryParameters.get("prompt");
        // Exactly one value is required, so a repeated prompt parameter or a value such as "login
        // none" yields false. The comparison is case-sensitive.
        return promptValues != null && promptValues.length == 1 && "none".equals(promptValues[0]);
    }

    private static boolean isResponseModeFormPost(HttpServletRequest request) {
        final Map<String, String[]> queryParameters = ServletUtils.parseQueryString(request.getQueryString());
        final String[] promptValues = queryParameters.get("response_mode");
        // Same single-value, case-sensitive rule as the prompt check, applied to response_mode.
        return promptValues != null && promptValues.length == 1 && "form_post".equals(promptValues[0]);
    }

    private static String createForwardUrl(final AuthorizationServerId authorizationServerId,
                                           final String queryString) {

        // The id is encoded as a path segment, so id main gives
        // /rest/public/authentication/oauth2/authorization-servers/main/authorize?<query>.
        return "/rest/public/authentication/oauth2/authorization-servers/"
                + UrlUtils.urlEncodePathSegment(authorizationServerId.id()) + "/authorize?"
                + queryString;
    }

    private boolean authorizationServerExists(final AuthorizationServerId authorizationServerId) {
        // Only an id present in this configuration context is used to build the forward path.
        return OAuth2AuthorizationServersConfig.getASConfigById(
                authorizationServerId, 
                this.injectorFactory.getConfigurationContext()).isPresent();
    }

    @VisibleForTesting
    static Optional<AuthorizationServerId> parseAuthorizationServerId(final String requestURI) {
        final Matcher matcher = AS_ID_PARSER.matcher(requestURI);
        if (matcher.matches()) {
            // Decoding happens before validation, and an id that fails the whitelist makes the
            // result empty rather than throwing.
            return Optional.of(matcher.group(1))
                    .map(UrlUtils::urlDecode)
                    .filter(OpenIdConnectPromptNoneServletForwardFilter::isValidAuthorizationServerId)
                    .map(AuthorizationServerId::authorizationServerId);
        } else {
            // The URI comes from the client, so it is quoted with LogUtil before it is logged.
            LOG.info("No Authorization Server Id could be parsed from request URL: " + LogUtil.logSafeQuote(requestURI));
            return Optional.empty();
        }
    }

    private static boolean isValidAuthorizationServerId(String authorizationServerId) {
        return AS_ID_VALIDATOR.matcher(authorizationServerId).matches();
    }
}
