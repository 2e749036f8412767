/*
 * Resolves a UI resource set name for each request from its URL, preferring the URL as the gateway
 * saw it over the servlet request URL. When a name is found and the path lies under
 * ui/assets/custom, the request is forwarded to that set's copy of the asset, or to the default
 * /ui copy if the set's file is missing. Otherwise the chain continues, and the name is stored as
 * a request attribute when one was found. The injector factory is created in init, which must run
 * before doFilter.
 */
package com.taldezo.iam.login.app.misc.servlet.filter;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.request.RequestUrl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.login.app.infrastructure.filter.LoginappServletInjectorFactory;
import com.taldezo.iam.login.domain.service.uiresource.RequestUrlPatternUiResourceSetRuleService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Forwards requests for custom UI assets to the assets of the UI resource set determined by
 * {@link RequestUrlPatternUiResourceSetRuleService} for the request URL. If the custom resource does not exist,
 * the request is forwarded to the default UI assets.
 * <p>
 * For all other requests, a matched UI resource set name is stored as request attribute and the filter chain
 * continues.
 */
public final class RequestUrlPatternUiResourceSetRuleFilter extends HttpFilter {

    /**
     * This attribute will be set if the UI resource set name has been matched.
     */
    public static final String UI_RESOURCE_SET_NAME = "uiResourceSetName";
    private static final ELogger LOG = ELoggerFactory.getLogger(RequestUrlPatternUiResourceSetRuleFilter.class);
    /**
     * Matched against the whole path, so any path containing /ui/assets/custom/ followed by
     * anything qualifies.
     */
    private static final Pattern CUSTOM_ASSET_PATH = Pattern.compile(".*/ui/assets/custom/.*");
    /**
     * The match is greedy and spans from the first dot in the string to the last, so logo.a1b2.png
     * becomes logo.png. A name with a single dot, such as logo.png, does not match and is left as
     * is.
     */
    private static final Pattern HASH_PATTERN = Pattern.compile("\\..*\\.");

    private LoginappServletInjectorFactory injectorFactory;

    @Override
    public void init(final FilterConfig filterConfig) {
        this.injectorFactory = new LoginappServletInjectorFactory(filterConfig.getServletContext());
    }

    @SuppressFBWarnings(value = "REQUESTDISPATCHER_FILE_DISCLOSURE",
                        justification = "The uiResourceSetName has been validated and must exist in config before it is used in the new URL. "
                                + "It only contains word characters as well as '-' and '_'.")
    @Override
    protected void doFilter(final HttpServletRequest request,
                            final HttpServletResponse response,
                            final FilterChain chain) throws IOException, ServletException {
        // The gateway-seen URL is used first, and the servlet request URL is the fallback only
        // when the service returns empty.
        URI uri = uriSeenByGateway().orElseGet(() -> uriSeenByIam(request));
        RequestUrlPatternUiResourceSetRuleService resourceSetRuleService = injectorFactory.getRequestUrlPatternUiResourceSetRuleService();
        Optional<String> uiResourceSetName = resourceSetRuleService.getResourceName(uri);

        if (uiResourceSetName.isPresent() && isPathToCustomAsset(uri.getPath())) {
            String forwardUri = createForwardUri(uri.getPath(), uiResourceSetName.get(), request);
            // The debug log runs after the forward has returned, and the chain is not continued
            // for forwarded requests.
            request.getRequestDispatcher(forwardUri).forward(request, response);
            LOG.debug(String.format("Forward custom asset request %s to %s",
                    LogUtil.logSafeQuote(uri.getPath()),
                    LogUtil.logSafeQuote(forwardUri)));
        } else {
            // The attribute is set only on the non-forwarding path, so downstream code sees no
            // attribute when no rule matched.
            uiResourceSetName.ifPresent(value -> request.setAttribute(UI_RESOURCE_SET_NAME, value));
            chain.doFilter(request, response);
        }
    }

    private Optional<URI> uriSeenByGateway() {
        return injectorFactory.getHttpRequestInformationService().getRequestUrl()
                .map(RequestUrl::getUri);
    }

    private static URI uriSeenByIam(HttpServletRequest request) {
        return URI.create(request.getRequestURL().toString());
    }

    private static boolean isPathToCustomAsset(final String requestUri) {
        return CUSTOM_ASSET_PATH.matcher(requestUri).matches();
    }

    private static String createForwardUri(final String requestUri,
                                           final String uiResourceSetName,
                                           final HttpServletRequest request) throws FailureException {
        // For /login/ui/assets/custom/logo.a1b2.png this yields /assets/custom/logo.a1b2.png,
        // which is appended to /ui once with the set name and once without it.
        final String pathToAssets = extractPathToAssets(requestUri);
        String customForwardUri = IamUriBuilder.fromUri("/ui")
                .path(uiResourceSetName)
                .path(pathToAssets)
                .build()
                .toString();
        String defaultForwardUri = IamUriBuilder.fromUri("/ui")
                .path(pathToAssets)
                .build()
                .toString();

        // Existence is checked on the hash-stripped name, but the returned URI keeps the hashed
        // file name.
        if (!isUriToExistingResource(customForwardUri, request)) {
            LOG.error(LogTypes.CONFIGURATION_ERROR,
                      String.format("Resource at %s does not exist due to mismatch of 'UI Resource Set File Name' in IAM config and the actual file name of the resource set.", LogUtil.logSafeQuote(customForwardUri)));
            return defaultForwardUri;
        }

        return customForwardUri;
    }

    private static String extractPathToAssets(final String requestUri) {
        // Cuts at the first occurrence of /assets, and the caller's custom-asset check guarantees
        // that one exists.
        final String pathToAssets = requestUri.substring(requestUri.indexOf("/assets"));
        // URI.getPath returns the decoded path, so an encoded %2e%2e segment is caught as well.
        // The exception is not caught in doFilter and propagates.
        if (Arrays.asList(pathToAssets.split("/")).contains("..")) {
            throw new IllegalArgumentException("Invalid asset path");
        }
        return pathToAssets;
    }

    private static boolean isUriToExistingResource(final String requestUri, final HttpServletRequest request) {
        // getResourceAsStream returns null for a missing resource, and try-with-resources skips
        // closing a null stream.
        try (InputStream resource = request.getServletContext()
                .getResourceAsStream(removeFileHashFromRequestUri(requestUri))) {
            return resource != null;
        } catch (IOException e) {
            // An IOException here can only come from closing the stream, and it counts as a
            // missing resource.
            return false;
        }
    }

    private static String removeFileHashFromRequestUri(String requestUri) {
        return HASH_PATTERN.matcher(requestUri).replaceFirst(".");
    }
}
