package com.taldezo.iam.oauth2.domain.model.remoteconsent;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.common.domain.service.jwt.JwtTicketDecoderImpl;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDecrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Provides services to verify if the remote consent plugin returned a valid claim.
 *
 */
public class RemoteConsentVerifier {

    /** JWT verifier used to verify the signature of the remote response. */
    private final JwtSignatureVerifier verifier;

    /** JWT decrypter used to decrypt the remote response if required. */
    private final JwtTicketDecrypter decrypter;

    /** Consumer to log information which this class throws out (so tests can verify it). */
    private final Consumer<String> auditLog;

    /** The Authorization server settings. */
    private final Optional<OAuth2OidcAuthorizationCodeGrantSettings> asSettings;

    public RemoteConsentVerifier(
        JwtSignatureVerifier verifier,
        JwtTicketDecrypter decrypter,
        OAuth2OidcAuthorizationCodeGrantSettings asSettings
    ) {
        this.verifier = verifier;
        this.decrypter = decrypter;
        // A null settings object becomes empty here, so the empty-scope check in verify is skipped
        // and empty scopes are then accepted.
        this.asSettings = Optional.ofNullable(asSettings);
        // This public constructor always sends audit messages to AuditLogger. The package-private
        // constructor below takes any consumer instead.
        this.auditLog = AuditLogger::log;
    }

    /**
     * Verify remote consent JWT and the session nonce.
     *
     * @param consentTokenJwt The consent token JWT
     * @param sessionNonce The session nonce
     * @return The result of the remote consent verification
     */
    public RemoteConsentVerificationResult verify(String consentTokenJwt, RemoteConsentSessionNonce sessionNonce) {
        // The raw JWT is written to the audit log before any signature or decryption check, so
        // rejected tokens are logged as well.
        auditLogJwt(consentTokenJwt);
        Optional<Ticket> remoteConsentTicket = verifyJwtAndReadTicket(consentTokenJwt);
        if (remoteConsentTicket.isEmpty()) {
            return RemoteConsentVerificationResult.jwtInvalid();
        }
        // The session nonce is passed to the factory together with the ticket. An empty result is
        // reported as an invalid JWT, not as a denial.
        Optional<RemoteConsentResponseToken> consentToken =
            RemoteConsentResponseTokenFactory.createConsentToken(remoteConsentTicket.get(), sessionNonce);
        if (consentToken.isEmpty()) {
            auditLog("Unable to create the consent token.");
            return RemoteConsentVerificationResult.jwtInvalid();
        }
        if (!consentToken.get().consentGiven()) {
            auditLog("The user denied the remote consent.");
            return RemoteConsentVerificationResult.consentDenied();
        }
        // This throws NoSuchElementException if a token that grants consent carries no scopes.
        // That exception is not turned into jwtInvalid.
        Set<OAuth2Scope> oAuth2Scopes = consentToken.get().scopes().orElseThrow();
        // Empty scopes are rejected only when settings exist and disallow them. A rejection here
        // is reported as consentDenied, not as an invalid JWT.
        if (asSettings.map(s -> !s.isAllowEmptyScope()).orElse(false) && oAuth2Scopes.isEmpty()) {
            auditLog("No scopes were provided but empty scopes are not allowed.");
            return RemoteConsentVerificationResult.consentDenied();
        }
        auditLog("The token was verified successfully. Scopes: " + OAuth2Scope.convertToScopeNames(oAuth2Scopes));
        return RemoteConsentVerificationResult.consentGivenWithScope(oAuth2Scopes);
    }

    /**
     * Verifies the passed JWT if it was signed with the remote site key. This method catches exceptions thrown by
     * {@link JwtTicketDecoderImpl} and returns an empty value instead.
     *
     * @param consentTokenJwt as the JWT compact string
     * @return The decoded Ticket as Optional
     */
    private Optional<Ticket> verifyJwtAndReadTicket(String consentTokenJwt) {
        try {
            Ticket ticket = decoder().decode(consentTokenJwt, StandardCharsets.UTF_8.name());
            return Optional.of(ticket);
        } catch (TicketEncodingException e) {
            auditLog("Failed to verify the remote consent ticket: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * @return A preconfigured JWT decoder
     */
    private JwtTicketDecoderImpl decoder() {
        // A new decoder is built on every call, using the real clock for time checks. The issuer
        // claim is optional, and Optional.of fails if the decrypter is null.
        return JwtTicketDecoderImpl.builder(verifier, new RealTimeProvider())
                .decrypter(Optional.of(decrypter))
                .issuerIsMandatory(false)
                .build();
    }

    /**
     * Writes a message to audit.log containing the consent token JWT sent by the remote site.
     *
     * @param consentTokenJwt The consent token JWT
     */
    private void auditLogJwt(String consentTokenJwt) {
        auditLog("The consent token JWT sent by the remote site is: " + consentTokenJwt);
    }

    /**
     * @param message to be logged in audit.log
     */
    private void auditLog(String message) {
        auditLog.accept(message);
    }

    /**
     * Constructor taking all fields.
     *
     * @param verifier The JWT signature verifier
     * @param decrypter The JWT decrypter
     * @param auditLog The audit log consumer
     * @param asSettings The authorization server settings
     */
    @SuppressFBWarnings(justification = "generated code")
    RemoteConsentVerifier(
        JwtSignatureVerifier verifier,
        JwtTicketDecrypter decrypter,
        Consumer<String> auditLog,
        Optional<OAuth2OidcAuthorizationCodeGrantSettings> asSettings
    ) {
        // The settings Optional must itself be non-null, because verify calls map on it.
        this.verifier = verifier;
        this.decrypter = decrypter;
        this.auditLog = auditLog;
        this.asSettings = asSettings;
    }
}
