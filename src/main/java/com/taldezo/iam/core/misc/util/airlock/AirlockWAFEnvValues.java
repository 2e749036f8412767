package com.taldezo.iam.core.misc.util.airlock;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.security.certificate.CertificateIO;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Streams;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.Cookie;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.hc.core5.net.URIBuilder;

/**
 * An immutable, safe wrapper for the supplied Cookie values from the WAF.
 * <p>
 * <strong>Note on constructor:</strong> the uniform use of this helper and methods that call it, always requires that a
 * WAF environment prefix be supplied.
 * </p>
 */
public final class AirlockWAFEnvValues {

    /**
     * The array is copied at construction, so later changes to the caller's array are not seen.
     * The Cookie objects themselves are shared.
     */
    private final Cookie[] cookies;
    private final String cookiePrefix;


    /**
     * Creates a new instance.
     * <p>
     * The cookies can be null.
     */
    public static AirlockWAFEnvValues airlockWAFEnvValues(Cookie[] cookies, AirlockGatewayConfig wafConfig) {
        return new AirlockWAFEnvValues(cookies, wafConfig);
    }

    /**
     * Creates a new instance.
     * <p>
     * The cookies can be null.
     */
    public AirlockWAFEnvValues(Cookie[] cookies, String cookiePrefix) {
        this.cookies = cookies != null ? Arrays.copyOf(cookies, cookies.length) : null;
        this.cookiePrefix = Preconditions.checkNotNull(cookiePrefix);
    }

    /**
     * Creates a new instance.
     * <p>
     * The cookies can be null.
     */
    public AirlockWAFEnvValues(Cookie[] cookies, AirlockGatewayConfig wafConfig) {
        // A null config throws NullPointerException here.
        this(cookies, wafConfig.getEnvironmentCookiePrefix());
    }

    /**
     * Matches prefix plus key ignoring case, and the first matching cookie wins while later
     * duplicates are ignored. The value is URL-decoded. Returns null when there are no cookies or
     * no match.
     */
    private String getAirlockEnvValue(String key) {
        if (cookies == null) {
            return null; // from request.getCookies()
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase(cookiePrefix + key)) {
                return UrlUtils.urlDecode(cookie.getValue());
            }
        }
        return null;
    }

    public String getVirtualHostName() {
        return getAirlockEnvValue(AirlockEnvCookie.SERVER_NAME_KEY);
    }

    public String getVirtualHostAddress() {
        return getAirlockEnvValue(AirlockEnvCookie.SERVER_ADDR_KEY);
    }

    public String getVirtualHostPort() {
        return getAirlockEnvValue(AirlockEnvCookie.SERVER_PORT_KEY);
    }

    public String getVirtualHostProtocol() {
        return getAirlockEnvValue(AirlockEnvCookie.SERVER_PROTOCOL_KEY);
    }

    /**
     * Gets the Full Request URI from the environment cookie
     */
    public String getRequestUri() {
        return getAirlockEnvValue(AirlockEnvCookie.SERVER_REQUEST_KEY);
    }

    /**
     * Gets the Remote Adress from the environment cookie
     */
    public String getRemoteAddress() {
        return getAirlockEnvValue(AirlockEnvCookie.REMOTE_ADDR_KEY);
    }

    /**
     * Gets the list of roles from the Environment cookie
     * or null if value is not provided.
     * <p>
     * Provides the raw role data!!!
     */
    @Nullable
    public Collection<Role> getRoles() {
        String envValue = getAirlockEnvValue(AirlockEnvCookie.ROLES);
        // if Header(environment) is not present
        if (envValue == null) {
            return null;
        }
        // the empty roles designator yields an empty list, otherwise returns the list of roles
        if (!envValue.equals(AirlockEnvCookie.EMPTY_ROLES_DESIGNATOR)) {
            // Entries are trimmed, so "a, b" gives two roles. Empty entries are not dropped:
            // "a,,b" passes an empty string to Role::parseRole.
            return Streams.stream(Splitter.on(",").trimResults().split(envValue))
                    .map(Role::parseRole)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * @return true if https is enabled, false if https is disabled, null if not set in Airlock
     */
    @Nullable
    @SuppressFBWarnings("NP_BOOLEAN_RETURN_NULL")
    public Boolean isHttpsEnabled() {
        String prop = getAirlockEnvValue(AirlockEnvCookie.SERVER_HTTPS_KEY);
        if (prop == null) {
            return null;
        }
        // Only the exact lowercase value "on" means enabled. Any other present value, including
        // "ON", gives false.
        if ("on".equals(prop)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }

    }

    public String getSSLProtocolVersion() {
        return getAirlockEnvValue(AirlockEnvCookie.SSL_PROTOCOL_KEY);
    }

    public String getSSLSessionId() {
        return getAirlockEnvValue(AirlockEnvCookie.SSL_SESSION_ID_KEY);
    }

    public int getSSLCipherKeysize() {
        String prop = getAirlockEnvValue(AirlockEnvCookie.SSL_CIPHER_KEYSIZE_KEY);
        // -1 means the cookie is absent. A non-numeric value throws NumberFormatException.
        if (prop == null) {
            return -1;
        }
        return Integer.parseInt(prop);
    }

    public X509Certificate getClientCertificate() throws ParseException, CertificateException {
        String pemCert = getAirlockEnvValue(AirlockEnvCookie.SSL_CLIENT_CERT_KEY);
        if (StringUtils.isBlank(pemCert)) {
            return null;
        }
        return CertificateIO.certificateFromPemString(pemCert);
    }

    public String getClientCertificateVersion() {
        return getAirlockEnvValue(AirlockEnvCookie.SSL_CLIENT_M_VERSION_KEY);
    }

    public String getClientCertificateSerialNo() {
        return getAirlockEnvValue(AirlockEnvCookie.SSL_CLIENT_M_SERIAL_KEY);
    }

    public String getClientCertificateSubject() {
        return getAirlockEnvValue(AirlockEnvCookie.SSL_CLIENT_S_DN_KEY);
    }

    public String getClientCertificateIssuer() {
        return getAirlockEnvValue(AirlockEnvCookie.SSL_CLIENT_I_DN_KEY);
    }

    public String getRequestId() {
        return getAirlockEnvValue(AirlockEnvCookie.REQUEST_ID_KEY);
    }

    public String getSessionId() {
        return getAirlockEnvValue(AirlockEnvCookie.SESSION_ID_KEY);
    }

    /**
     * Get the information from the environment value "SESSION_HIJACKING_NOTIFICATION".
     *
     * @return true if a session hijacking notification is contained in the environment cookie(s) , false if known not to,
     * null if this is undetermined.
     */
    @SuppressFBWarnings("NP_BOOLEAN_RETURN_NULL")
    public Boolean isHijackingNotificationSet() {
        String value = getAirlockEnvValue(AirlockEnvCookie.SESSION_HIJACKING_NOTIFICATION_KEY);
        if (value == null) {
            return null;
        }
        // Surrounding whitespace and letter case are ignored. Any value other than "true" gives
        // false.
        if (value.trim().equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Gets the front connection ID from the environment cookie.
     *
     * @return The ID if it is present in the environment cookie, null otherwise.
     */
    @Nullable
    public AirlockEnvCookie.FrontConnectionID getFrontConnectionID() {
        String value = getAirlockEnvValue(AirlockEnvCookie.FRONT_TCP_CONNECTION_ID);
        if (value == null) {
            return null;
        }
        return new AirlockEnvCookie.FrontConnectionID(value);
    }

    /**
     * Gets the session termination reason from the environment cookie, parsed into an {@link AirlockSessionTerminationInfo}.
     * @return an {@link Optional} containing the parsed info if the cookie value is present
     */
    public Optional<AirlockSessionTerminationInfo> getSessionTerminationReason() {
        // A value that does not have the expected form throws IllegalStateException from the
        // parser instead of giving an empty Optional.
        return Optional.ofNullable(getAirlockEnvValue(AirlockEnvCookie.SESSION_TERMINATION_REASON)).map(envValue -> new AirlockSessionTerminationInfo(envValue));
    }

    public boolean hasEnvironmentCookie() {
        if (cookies == null) {
            return false;
        }
        // True when any cookie name starts with the prefix, ignoring case, even if none of the
        // known keys is present.
        return Arrays.stream(cookies).anyMatch(cookie -> Strings.CI.startsWith(cookie.getName(),
                cookiePrefix));
    }

    /**
     * Get URL from Airlock environment cookie
     *
     * @return Url from Airlock environment cookie, otherwise {@link Optional#empty()} if missing fields
     */
    public Optional<String> getUrlFromAirlockEnvironmentCookie() throws URISyntaxException, MalformedURLException {
        String airlockRequestUri = getRequestUri();
        String airlockEntryDomain = getVirtualHostName();
        String airlockVirtualHostPort = getVirtualHostPort();
        if (airlockRequestUri == null || airlockEntryDomain == null || airlockVirtualHostPort == null) {
            return Optional.empty();
        }
        // Falls back to http when the HTTPS cookie is absent or is not "on".
        String airlockEntryProtocol = BooleanUtils.isTrue(isHttpsEnabled()) ? "https" : "http";
        final URIBuilder uriBuilder = new URIBuilder()
                .setScheme(airlockEntryProtocol)
                .setHost(airlockEntryDomain);

        int virtualHostPort = Integer.parseInt(airlockVirtualHostPort);
        if (!isStandardPort(airlockEntryProtocol, virtualHostPort)) {
            uriBuilder.setPort(virtualHostPort);
        }

        try {
            return Optional.of(uriBuilder.build()
                    .resolve(airlockRequestUri)
                    .toURL()
                    .toString());
        } catch (IllegalArgumentException e) {
            // Resolving or converting an unparsable or non-absolute URI throws
            // IllegalArgumentException. This is turned into the declared checked exception,
            // carrying the request URI as its input.
            throw new URISyntaxException(airlockRequestUri, e.getMessage());
        }
    }

    private boolean isStandardPort(String protocol, int port) {
        return ("http".equalsIgnoreCase(protocol) && port == 80) || ("https".equalsIgnoreCase(protocol) && port == 443);
    }

}
