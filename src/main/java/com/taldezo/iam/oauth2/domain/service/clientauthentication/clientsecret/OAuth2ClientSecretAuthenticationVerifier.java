/*
 * Verifies a client-secret payload against the stored data for its client ID. It fails if the
 * client is unknown, or if a client_id request parameter is present and differs from the
 * authenticated ID. It also fails if the client has no stored secret or the secrets differ. On
 * success it wraps the payload as the client authentication.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AuthenticationVerifierSource;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientAuthenticationData;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientSecretAuthenticationPayload;
import com.taldezo.iam.security.util.SecureComparison;

import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class OAuth2ClientSecretAuthenticationVerifier implements OAuth2ClientAuthenticationVerifier<OAuth2ClientSecretAuthenticationPayload> {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ClientSecretAuthenticationVerifier.class);

    @NonNull
    private final OAuth2AuthenticationVerifierSource clientSecretVerifierSource;

    @Override
    public Optional<OAuth2ClientAuthentication> verify(OAuth2ClientSecretAuthenticationPayload authenticationPayload) {
        // A missing client ID throws IllegalStateException rather than failing authentication; the
        // parser always sets it.
        OAuth2AuthClientId authenticationClientID = authenticationPayload.clientId().orElseThrow(
                () -> new IllegalStateException("Required Client ID missing in client secret authentication payload"));
        Optional<OAuth2ClientAuthenticationData> verificationData = clientSecretVerifierSource.verificationData(authenticationClientID);
        if (verificationData.isEmpty()) {
            LOG.info("Client not found: " + LogUtil.logSafeQuote(authenticationClientID));
            return Optional.empty();
        }

        String authenticationClientSecret = authenticationPayload.secret();
        // When no client_id parameter was sent, the check passes; when one was sent, it must equal
        // the authenticated ID.
        boolean clientIdMatches = authenticationPayload.clientIdFromRequest()
                .map(c -> SecureComparison.isEqual(c, authenticationClientID.id()))
                .orElse(Boolean.TRUE);
        if (!clientIdMatches) {
            LOG.info("Client ID from authentication does not match the client_id parameter");
            return Optional.empty();
        }

        // A client with no stored secret is always rejected, whatever secret was sent.
        boolean clientSecretMatches = verificationData.get().clientSecret()
                .map(s -> SecureComparison.isEqual(authenticationClientSecret, s))
                .orElse(Boolean.FALSE);
        if (!clientSecretMatches) {
            LOG.info("Client Secret from authentication does not match the configured secret.");
            return Optional.empty();
        }
        return Optional.of(OAuth2ClientAuthentication.clientAuthentication(authenticationPayload));
    }
}
