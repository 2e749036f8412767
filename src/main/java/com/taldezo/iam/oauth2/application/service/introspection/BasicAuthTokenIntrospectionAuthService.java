/*
 * Decides whether a credential sent for token introspection is an HTTP Basic header naming one of
 * the configured username/password pairs. isCredentialValid screens the raw string, has
 * OAuth2BasicAuthHeaderUtils decode it with the configured charset, then matches the decoded pair
 * against allowedUsers in isUserAllowed. Every outcome returns through valid() or invalid(), so
 * each call reports exactly one login success or failure. A header that decodes also reports a
 * password factor success or failure for its username.
 */
package com.taldezo.iam.oauth2.application.service.introspection;

import com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter;
import com.taldezo.iam.common.domain.service.credential.HttpBasicAuthExtractor;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.introspection.BasicAuthTokenIntrospectionAuthenticationConfig.UsernamePasswordCombination;
import com.taldezo.iam.oauth2.domain.service.OAuth2BasicAuthHeaderUtils;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.security.util.SecureComparison;

import jakarta.annotation.Nullable;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@RequiredArgsConstructor
public class BasicAuthTokenIntrospectionAuthService implements TokenIntrospectionAuthService {

    private static final String BASIC_AUTH_PREFIX = "Basic ";

    private final Charset charset;
    /**
     * Accepted pairs; an empty list makes every well-formed header fail.
     */
    private final List<UsernamePasswordCombination> allowedUsers;
    private final ELogger logger;
    private final OAuth2ReportingService reportingService;

    @Override
    public boolean isCredentialValid(@Nullable String credential) {
        // Null, empty and whitespace-only credentials are rejected before any parsing.
        if (StringUtils.isBlank(credential)) {
            return invalid();
        }

        // Trimming lets surrounding whitespace through, so " Basic abc " becomes "Basic abc" and
        // passes the case-sensitive prefix check, while "basic abc" does not.
        credential = credential.trim();
        if (!Strings.CS.startsWith(credential, BASIC_AUTH_PREFIX)) {
            logger.info("Received wrong credential. Expected basic-auth.");
            return invalid();
        }

        if (!credential.startsWith(BASIC_AUTH_PREFIX)) { // a correct Basic-Auth header must start with exactly "Basic "
            logger.debug("No basic auth header provided; access denied.");
            return invalid();
        }

        Optional<HttpBasicAuthExtractor.BasicAuthHeader> header =
            OAuth2BasicAuthHeaderUtils.parseOAuth2BasicAuthHeader(Optional.of(credential), charset);

        // An empty result means the header could not be decoded into a username and password, so
        // only a login failure is reported and no factor use.
        if (header.isEmpty()) {
            return invalid();
        }

        if (!isUserAllowed(header.get())) {
            return invalid();
        }

        return valid();
    }

    private boolean valid() {
        reportingService.reportLoginSuccess();
        return true;
    }

    private boolean invalid() {
        reportingService.reportLoginFailure();
        return false;
    }

    /**
     * Scans every pair in order, and a username match with a wrong password does not stop the
     * scan, so the same username listed with two passwords accepts either.
     */
    private boolean isUserAllowed(HttpBasicAuthExtractor.BasicAuthHeader header) {
        for (UsernamePasswordCombination allowedUser : allowedUsers) {
            if (SecureComparison.isEqual(allowedUser.getUsername(), header.username().getValue())) {
                if (SecureComparison.isEqual(allowedUser.getPassword(), header.password().getValue())) {
                    logger.debug("Authenticating user \"" + header.username()
                        + "\" for token introspection using Basic-Authentication.");
                    reportingService.reportFactorUseSuccess(OAuth2ClientId.oAuth2ClientId(header.username().getValue()),
                        AuthenticationFactorConverter.convertFactor(KnownAuthenticationFactor.PASSWORD));
                    return true;
                }
            }
        }

        logger.debug("Access denied for user \"" + header.username()
            + "\" for token introspection using Basic-Authentication; username or password wrong.");
        reportingService.reportFactorUseFailure(OAuth2ClientId.oAuth2ClientId(header.username().getValue()),
                AuthenticationFactorConverter.convertFactor(KnownAuthenticationFactor.PASSWORD));
        return false;
    }
}
