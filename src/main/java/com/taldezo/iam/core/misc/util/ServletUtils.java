package com.taldezo.iam.core.misc.util;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.airlock.AirlockEnvCookie;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

/**
 * Utility methods for working with {@link HttpServletResponse} and
 * {@link HttpServletRequest}
 *
 */
public final class ServletUtils {

    private static final ELogger LOG = ELoggerFactory.getLogger(ServletUtils.class);


    private ServletUtils() {

    }

    /**
     * Gets the first cookie with the specified name. If the request
     * contains multiple cookies with the same name this method returns the
     * first one in order of presence in the request header. The match is
     * case-insensitive.
     *
     * @param request the request
     * @param cookieName the name of the cookie
     * @return the cookie
     */
    public static Cookie getCookie(HttpServletRequest request, String cookieName) {
        // Both null checks fail with IllegalArgumentException, not NullPointerException.
        Preconditions.checkArgument(request != null, "request is null");
        Preconditions.checkArgument(cookieName != null, "cookie name is null");

        // getCookies returns null, not an empty array, when the request carries no cookies, so
        // that case yields null instead of throwing.
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        // The first match wins, so with duplicate names any later cookie is never returned.
        for (Cookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase(cookieName)) {
                return cookie;
            }
        }
        return null;
    }

    public static Optional<Cookie> tryGetCookie(HttpServletRequest request, String cookieName) {
        return Optional.ofNullable(getCookie(request, cookieName));
    }

    /**
     * The {@link String#trim()}ed parameter value.
     *
     * @Nullable defaultValue return on null
     */
    public static String getRequestParameter(HttpServletRequest request, String parameterName, @Nullable String defaultValue) {
        Objects.requireNonNull(parameterName, "parameterName is null");
        // Only an absent parameter yields defaultValue; a present but blank one gives "". For
        // example, "?a=" returns "" and a missing "a" returns defaultValue.
        String value = request.getParameter(parameterName);
        if (value != null) {
            return StringUtils.trimToEmpty(value);
        }
        return defaultValue;
    }

    /**
     * The {@link String#trim()}ed parameter value or empty Optional.
     */
    public static Optional<String> getOptionalRequestParameter(HttpServletRequest request, String parameterKey) {
        // A null default makes the Optional empty exactly when the parameter is absent; a blank
        // value gives Optional of "".
        return Optional.ofNullable(getRequestParameter(request, parameterKey, null));
    }

    /**
     * Returns true if the method of the specified request indicates that this is a
     * POST request, assuming that browser issued a POST request that was
     * consistent with the standard (this method does not check it).
     */
    public static boolean isPOST(HttpServletRequest request) {
        return "POST".equalsIgnoreCase(request.getMethod());
    }

    /**
     * Creates a cookie with the given name that is invalid for the browser. The browser will delete this cookie
     * immediately.
     */
    public static Cookie getEmptyExpiredCookie(String cookieName) {
        Cookie cookie = new Cookie(cookieName, "");
        // A max age of 0 tells the browser to delete the cookie.
        cookie.setMaxAge(0);
        return cookie;
    }

    /**
     * Generates a cookie with no value, max age set to 0 and sets it to the browser to make it delete that cookie.
     */
    public static void deleteCookie(HttpServletRequest request, HttpServletResponse response, String cookieName) {
        Cookie cookie = getEmptyExpiredCookie(cookieName);
        // The browser only replaces a cookie whose path matches. This uses the context path,
        // taking a forward into account, so a cookie set with another path is not removed.
        cookie.setPath(StringUtils.defaultIfEmpty(ServletUtils.getContextPath(request), "/"));
        response.addCookie(cookie);
    }

    public static String getSslSessionId(HttpServletRequest request, String airlockEnvCookiePrefix) {
        Objects.requireNonNull(request, "request must not be null");
        // A blank prefix means there is no WAF in front, so the container's TLS session attribute
        // is read directly.
        if (StringUtils.isBlank(airlockEnvCookiePrefix)) {
            return (String) request.getAttribute("jakarta.servlet.request.ssl_session_id");
        }
        else {
            // we are behind the Airlock WAF; the WAF cookie prefix is used to get the SSL session ID
            return AirlockEnvCookie.getSSLSessionId(request, airlockEnvCookiePrefix);
        }
    }

    /**
     * Parses the given query string into a map of parameter names to their values.
     */
    public static Map<String, String[]> parseQueryString(String query) {
        // Values per key keep their order. "a=1&a=2" gives a -> ["1","2"], "a&a=1" gives a ->
        // ["1"], and "a" alone gives a -> []. A blank query gives an empty map. No value stored is
        // ever null, which Hashtable would reject.
        String[] value;
        Map<String, String[]> ht = new Hashtable<>();
        if (StringUtils.isBlank(query)) {
            return ht;
        }
        // StringTokenizer skips empty tokens, so "a=1&&b=2" yields exactly two pairs.
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
            int pos = pair.indexOf('=');
            String key;
            String val;
            if (pos == -1) {
                key = pair;
                val = null;
            } else {
                key = UrlUtils.urlDecode(pair.substring(0, pos));
                val = UrlUtils.urlDecode(pair.substring(pos + 1));
            }
            if (ht.containsKey(key)) {
                if (val != null) {
                    String[] oldVals = ht.get(key);
                    // The array grows by one per repeat, with earlier values first.
                    value = new String[oldVals.length + 1];
                    System.arraycopy(oldVals, 0, value, 0, oldVals.length);
                    value[oldVals.length] = val;
                } else {
                    // a repeated key without value keeps its existing values
                    value = ht.get(key);
                }
            } else {
                if (val != null) {
                    value = new String[1];
                    value[0] = val;
                } else {
                    value = new String[0];
                }
            }
            ht.put(key, value);
        }
        return ht;
    }

    /**
     * Redirect to new location in plain text mode.
     * <p>
     * If the response is already committed, we don't do anything but logging.
     *
     * @param response current HTTP response
     * @param location new location
     */
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "Target location is validated by the caller")
    public static void sendPlainRedirect(HttpServletResponse response, String location) {

        // Once committed, status and headers can no longer change, so this only logs and returns.
        if (response.isCommitted()) {
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT,
                "sendPlainRedirect: Unable to redirect to \"" +
                        location + "\"; response already committed.");
            return;
        }
        // A location containing a line feed is rejected with IllegalArgumentException before any
        // header is set.
        if (Strings.CS.contains(location, "\n")) {
            // Avoid CRLF attacks (HTTP response splitting).
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT,
                "sendPlainRedirect: Response splitting attempt; trying to " +
                        "redirect to a location containing a line break: \"" +
                        location + "\"");
            throw new IllegalArgumentException("Illegal location: " +
                    location);
        }
        // Sends 302 with a Location header. No body is written; only the content type is set.
        response.setStatus(HttpServletResponse.SC_FOUND);
        response.setHeader("Location", location);
        response.setContentType("text/plain; charset=utf-8");
    }

    public static InetAddress getRemoteInetAddress(HttpServletRequest request, @Nullable AirlockGatewayConfig airlockGatewayConfig) {
        // Without a gateway config an empty prefix is passed, and the cookie lookup result decides
        // whether the socket address is used.
        String cookiePrefix = airlockGatewayConfig != null ? airlockGatewayConfig.getEnvironmentCookiePrefix() : "";
        String remoteAddress = AirlockEnvCookie.getRemoteAddress(request, cookiePrefix);
        // An address from the WAF environment cookie takes precedence over the container's peer
        // address.
        if (remoteAddress == null) {
            remoteAddress = request.getRemoteAddr();
        }
        if (remoteAddress == null) {
            throw new IllegalStateException("Error determining remote address");
        }
        // IP address may be suffixed with a zone index (e.g. %eth1)
        // the InetAddresses.forString can not handle these, so we strip them off
        return InetAddresses.forString(StringUtils.substringBefore(remoteAddress, "%"));
    }

    public static void appendURLParameter(StringBuilder urlBuilder, String name, String value) {
        // A '?' anywhere in the builder counts, so "/a?x=1" gets '&' and "/a" gets '?'. Name and
        // value are both URL-encoded.
        if (urlBuilder.indexOf("?") > -1) {
            urlBuilder.append('&');
        }
        else {
            urlBuilder.append('?');
        }
        urlBuilder.append(UrlUtils.urlEncodeUrlParameter(name))
                .append('=')
                .append(UrlUtils.urlEncodeUrlParameter(value));
    }

    /**
     * Makes an absolute targetUri as relative to the request URI
     * using the deepness of the request URI. The targetUri can also
     * be an absolute external link, starting with the protocol.
     * If the targetUri starts with a '/', it is treated as absolute path on
     * the server.
     *
     * @param request request to this servlet
     * @param targetUri fully qualified link to be called; must not be empty
     * @return either an absolute link or a relative path to the context root
     */
    public static String getRelativeUriForTarget(HttpServletRequest request, String targetUri) {
        Validate.notEmpty(targetUri, "targetUri must not be empty");
        // A path starting with "/" counts as absolute here and is returned unchanged, like full
        // http and https URLs.
        if (isAbsoluteUri(targetUri)) {
            return targetUri;
        }
        // For example, with relative request path "a/b/c", target "x" becomes "../../x".
        return getRelativePathToContextRoot(request) + targetUri;
    }

    private static boolean isAbsoluteUri(String targetUri) {
        return Strings.CS.startsWithAny(targetUri, "http://", "https://", "/");
    }

    @VisibleForTesting
    static String getRelativePathToContextRoot(HttpServletRequest request) {
        String relativePath = getRelativeRequestURI(request, false);
        // Each slash in the path relative to the context root is one level up. "admin/users/list"
        // has two slashes and gives "../../"; a request at the context root gives "".
        return StringUtils.repeat("../", StringUtils.countMatches(relativePath, "/"));
    }

    /**
     * Assume context path is "/ctx". Request URI "/ctx/filtered" results in relative URI "filtered".
     *
     * @param request - needed to get the request URI and context path
     * @param includeQueryString - add the query string to the resulting URI
     * @return the relative portion within the context path
     */
    public static String getRelativeRequestURI(HttpServletRequest request, boolean includeQueryString) {
        String uri = getRequestURI(request, false);
        String contextPath = getContextPath(request);
        String relativePath;
        try {
            // With context path "/ctx", "/ctx/a/b" gives "a/b"; a URI outside the context path is
            // returned unchanged by relativize. The raw path keeps percent-encoding.
            relativePath = new URI(contextPath).relativize(new URI(uri)).getRawPath();
        }
        catch (URISyntaxException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Request URI is no valid URI: " + uri, e);
            // An unparsable URI yields "", so callers behave as if the request were at the context
            // root.
            return "";
        }
        if (includeQueryString && StringUtils.isNotBlank(request.getQueryString())) {
            return relativePath + "?" + request.getQueryString();
        }
        return relativePath;
    }

    /**
     * Gets the request URI, also for forwarded requests: for a forwarded request the URI of the
     * original request is returned.
     *
     * @return the URI, with the query string only if requested
     */
    public static String getRequestURI(HttpServletRequest request, boolean includeQueryString) {
        // For a forwarded request this attribute holds the original URI; a blank value means no
        // forward.
        String uri = (String) request.getAttribute("jakarta.servlet.forward.request_uri");
        if (StringUtils.isBlank(uri)) {
            // the request has not been forwarded
            uri = request.getRequestURI();
        }

        if (includeQueryString && StringUtils.isNotBlank(request.getQueryString())) {
            return uri + "?" + request.getQueryString();
        }

        return uri;
    }

    public static String getContextPath(HttpServletRequest request) {
        // For a forwarded request this attribute holds the original context path; a blank value
        // means no forward.
        String contextPath = (String) request.getAttribute("jakarta.servlet.forward.context_path");
        if (StringUtils.isBlank(contextPath)) {
            // the request has not been forwarded
            contextPath = request.getContextPath();
        }
        return contextPath;
    }

    /**
     * @param request - current active request
     * @param wafConfig - the gateway configuration, if any
     * @return full context path, e.g., http://localhost/context-root
     */
    public static String getContextPathWithWAF(HttpServletRequest request, Optional<? extends AirlockGatewayConfig> wafConfig) {
        String fullRequestUri = null;
        if (wafConfig.isPresent()) {
            // fullRequestUri is e.g., http://localhost/context-root/admin
            fullRequestUri = AirlockEnvCookie.getRequestUri(request, wafConfig.get().getEnvironmentCookiePrefix());
        }
        if (fullRequestUri == null) {
            // fullRequestUri is the request URI, e.g., /context-root/admin
            fullRequestUri = getRequestURI(request, false);
        }
        String relativeRequestUri = getRelativeRequestURI(request, false);
        return Strings.CS.removeEnd(fullRequestUri, "/" + relativeRequestUri);
    }

    public static Optional<String> getFirstPathElementAfterServletMapping(HttpServletRequest request) {
        return getPathElementAfterServletMappingByIndex(request, 0);
    }

    public static Optional<String> getSecondPathElementAfterServletMapping(HttpServletRequest request) {
        return getPathElementAfterServletMappingByIndex(request, 1);
    }

    private static Optional<String> getPathElementAfterServletMappingByIndex(HttpServletRequest request, int index) {
        List<String> pathElements = getAllPathElementsAfterServletMapping(request);
        // An index past the list, or an element that is only whitespace, gives an empty Optional.
        if (index < pathElements.size()) {
            return Optional.ofNullable(StringUtils.trimToNull(pathElements.get(index)));
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * If the example request is <code>http://host/context/servlet/arg1/arg2</code>,
     * this method would return <code>["arg1", "arg2"]</code>.
     *
     * @param request the request
     * @return a list with all elements after the servlet mapping depending on the request; may be empty, but never <code>null</code>
     */
    public static List<String> getAllPathElementsAfterServletMapping(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            return List.of();
        }

        // StringUtils.split drops empty tokens, so "//a///b" gives ["a","b"] and "/" gives an
        // empty list. Trimmed elements may still be "".
        String pathInfoWithoutLeadingSlash = Strings.CS.removeStart(pathInfo, "/");
        String[] pathElements = StringUtils.split(pathInfoWithoutLeadingSlash, "/");
        return Arrays.stream(pathElements)
                .map(StringUtils::trim)
                .collect(Collectors.toList());
    }

    /**
     * Returns full URL path except server and context (but with servlet mapping at the top level, if any).
     *
     * @param request the request
     * @return the path
     */
    public static String getPath(HttpServletRequest request) {
        // Unlike getRequestURI and getContextPath, this ignores forward attributes. It requires
        // the request URI to begin with the context path.
        return request.getRequestURI().substring(request.getContextPath().length());
    }

}
