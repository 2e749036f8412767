package com.taldezo.iam.core.misc.util.airlock;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/**
 * Utility class to handle the header cookies from the WAF. The methods defined here delegate to
 * {@link AirlockWAFEnvValues}.
 */
public final class AirlockEnvCookie {

    /**
     * Each key is appended to the configured environment cookie prefix to form a cookie name. The
     * lookup ignores case, so the casing here need not match the cookie names that are sent.
     */
    public static final String SERVER_NAME_KEY = "SERVER_NAME";
    static final String SERVER_ADDR_KEY = "SERVER_ADDR";
    public static final String SERVER_PORT_KEY = "SERVER_PORT";
    static final String SERVER_PROTOCOL_KEY = "SERVER_PROTOCOL";
    public static final String SERVER_REQUEST_KEY = "SERVER_REQUEST";
    public static final String REMOTE_ADDR_KEY = "REMOTE_ADDR";
    public static final String REQUEST_ID_KEY = "REQUEST_ID";
    public static final String SESSION_ID_KEY = "SESSION_ID";

    static final String SESSION_HIJACKING_NOTIFICATION_KEY = "SESSION_HIJACKING_NOTIFICATION";

    /**
     * The ROLES value is a comma-separated list. The exact value EMPTY_ROLES_DESIGNATOR means the
     * cookie is present but holds no roles, which is not the same as an absent cookie (null).
     */
    public static final String ROLES = "ROLES";
    public static final String EMPTY_ROLES_DESIGNATOR = "none";

    public static final String SERVER_HTTPS_KEY = "HTTPS";
    static final String SSL_PROTOCOL_KEY = "SSL_PROTOCOL";
    public static final String SSL_SESSION_ID_KEY = "SSL_SESSION_ID";
    static final String SSL_CIPHER_KEYSIZE_KEY = "SSL_CIPHER_USEKEYSIZE";
    public static final String SSL_CLIENT_CERT_KEY = "SSL_CLIENT_CERT";
    static final String SSL_CLIENT_M_VERSION_KEY = "SSL_CLIENT_M_VERSION";
    static final String SSL_CLIENT_M_SERIAL_KEY = "SSL_CLIENT_M_SERIAL";
    static final String SSL_CLIENT_S_DN_KEY = "SSL_CLIENT_S_DN";
    static final String SSL_CLIENT_I_DN_KEY = "SSL_CLIENT_I_DN";

    static final String FRONT_TCP_CONNECTION_ID = "CONNECTION_ID";

    public static final String SESSION_TERMINATION_REASON = "SESSION_TERMINATION_REASON";

    private AirlockEnvCookie() {
    }

    /**
     * Given an airlockGatewayConfig, returns the environment cookie prefix, or null if the config is null.
     */
    public static String getAirlockEnvironmentCookiePrefix(AirlockGatewayConfig airlockGatewayConfig) {
        return airlockGatewayConfig != null ? airlockGatewayConfig.getEnvironmentCookiePrefix() : null;
    }

    /**
     * Returns the Name of the Airlock Virtual Host from the Enviroment Cookie
     */
    public static String getVirtualHostName(HttpServletRequest request, String airlockEnvCookiePrefix) {
        // Every accessor here builds a new AirlockWAFEnvValues, so reading several values copies
        // and scans the cookies once per call. A null prefix throws NullPointerException here, for
        // example one returned by getAirlockEnvironmentCookiePrefix for a null config.
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(request.getCookies(), airlockEnvCookiePrefix);
        return cookieValues.getVirtualHostName();
    }

    /**
     * Returns the Request URI from the Enviromnent Cookie
     */
    public static String getRequestUri(HttpServletRequest request, String airlockEnvCookiePrefix) {
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(request.getCookies(), airlockEnvCookiePrefix);
        return cookieValues.getRequestUri();
    }

    /**
     * Returns the remote address from the environment cookie
     */
    public static String getRemoteAddress(HttpServletRequest request, String airlockEnvCookiePrefix) {
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(request.getCookies(), airlockEnvCookiePrefix);
        return cookieValues.getRemoteAddress();
    }

    /**
     * Returns the list of roles from the Environment cookie
     * or null if value is not provided.
     * Provides the raw role data.
     */
    @Nullable
    public static Collection<Role> getRoles(HttpServletRequest request, String airlockEnvCookiePrefix) {
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(request.getCookies(), airlockEnvCookiePrefix);
        return cookieValues.getRoles();
    }

    /**
     * Computes the roles derived from the method {@link #getRoles(HttpServletRequest, String)},
     * returning empty list if it is null.
     *
     * @param request               the HttpServletRequest.
     * @param airlockEnvCookiePrefix the Airlock environment cookie prefix
     * @return the parsed list of roles or an empty list.
     */
    public static Collection<Role> rolesOrEmpty(HttpServletRequest request, String airlockEnvCookiePrefix) {
        // An absent cookie and an explicit "none" give the same empty result here. Use getRoles
        // where the difference matters.
        Collection<Role> airlockRoles = getRoles(request, airlockEnvCookiePrefix);
        if (airlockRoles == null) {
            // This empty list is immutable, so callers must not add to the result.
            return Collections.emptyList();
        }
        return airlockRoles;
    }

    /**
     * Returns the SSL Session ID from the Enviromnent Cookie
     */
    public static String getSSLSessionId(HttpServletRequest request, String airlockEnvCookiePrefix) {
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(request.getCookies(), airlockEnvCookiePrefix);
        return cookieValues.getSSLSessionId();
    }

    /**
     * Returns the client X509Certificate from the Environment Cookie.
     */
    public static X509Certificate getClientCertificate(HttpServletRequest request, String airlockEnvCookiePrefix) throws ParseException, CertificateException {
        // Returns null when the certificate cookie is missing or blank. A present but malformed
        // value throws instead.
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(request.getCookies(), airlockEnvCookiePrefix);
        return cookieValues.getClientCertificate();
    }

    public static String getRequestId(HttpServletRequest request, String airlockEnvCookiePrefix) {
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(request.getCookies(), airlockEnvCookiePrefix);
        return cookieValues.getRequestId();
    }

    public static String getSessionId(HttpServletRequest request, String airlockEnvCookiePrefix) {
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(request.getCookies(), airlockEnvCookiePrefix);
        return cookieValues.getSessionId();
    }

    /**
     * Returns null when the connection ID cookie is absent.
     */
    public static FrontConnectionID getFrontConnectionID(HttpServletRequest request, String airlockEnvCookiePrefix) {
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(request.getCookies(), airlockEnvCookiePrefix);
        return cookieValues.getFrontConnectionID();
    }

    /**
     * Identifier of the TCP connection to the Airlock Gateway from the client.
     */
    public static final class FrontConnectionID {

        /**
         * Never null, as the constructor rejects null. Two IDs are equal exactly when their
         * strings are equal, so instances can be compared or used as map keys to recognize the
         * same client connection.
         */
        private final String uniqueID;

        public FrontConnectionID(String uniqueID) {
            this.uniqueID = Preconditions.checkNotNull(uniqueID);
        }

        public String getUniqueID() {
            return uniqueID;
        }

        @Override
        public int hashCode() {
            return com.google.common.base.Objects.hashCode(uniqueID);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            FrontConnectionID other = (FrontConnectionID) obj;
            return com.google.common.base.Objects.equal(uniqueID, other.uniqueID);
        }
    }

    /**
     *Get URL from AirlockEnvironmentCookie
     */
    public static Optional<String> getUrlFromAirlockEnvironmentCookie(HttpServletRequest httpRequest, String airlockEnvironmentCookiePrefix) throws URISyntaxException, MalformedURLException {
        // Empty when the request URI, host name or port cookie is missing. A non-numeric port
        // throws NumberFormatException.
        AirlockWAFEnvValues cookieValues = new AirlockWAFEnvValues(httpRequest.getCookies(), airlockEnvironmentCookiePrefix);
        return cookieValues.getUrlFromAirlockEnvironmentCookie();
    }
}
