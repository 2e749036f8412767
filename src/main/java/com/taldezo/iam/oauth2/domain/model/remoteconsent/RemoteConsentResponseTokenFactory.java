/*
 * Turns a decoded remote consent ticket into a RemoteConsentResponseToken. createConsentToken
 * binds the info logger and delegates to createToken, which reads the scope, consent_nonce and
 * consent_given claims and returns empty if any is missing. It then checks the response nonce
 * against the session nonce before choosing between a granted and a denied token. Rejections are
 * reported through the info log consumer and an empty Optional, never by throwing.
 */
package com.taldezo.iam.oauth2.domain.model.remoteconsent;

import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public final class RemoteConsentResponseTokenFactory {
    private static final ELogger LOG = ELoggerFactory.getLogger(RemoteConsentResponseTokenFactory.class);

    private static final String SCOPE_CLAIM_NAME = "scope";
    private static final String CONSENT_NONCE_CLAIM_NAME = "consent_nonce";
    private static final String CONSENT_GIVEN_CLAIM_NAME = "consent_given";

    public static Optional<RemoteConsentResponseToken> createConsentToken(Ticket ticket, RemoteConsentSessionNonce sessionNonce) {
        return new RemoteConsentResponseTokenFactory(LOG::info).createToken(ticket, sessionNonce);
    }

    /**
     * Lets tests pass their own consumer to capture the log messages.
     */
    @VisibleForTesting
    RemoteConsentResponseTokenFactory(Consumer<String> infoLog) {
        this.infoLog = infoLog;
    }

    @VisibleForTesting
    Optional<RemoteConsentResponseToken> createToken(Ticket ticket, RemoteConsentSessionNonce sessionNonce) {
        // All three claims are read before the check, so every missing claim logs its own message
        // rather than only the first.
        Optional<List<OAuth2Scope>> oAuth2Scopes = scopeClaim(ticket);
        Optional<RemoteConsentResponseNonce> responseNonce = nonce(ticket);
        Optional<Boolean> consentGiven = isConsentGiven(ticket);
        if (oAuth2Scopes.isEmpty() || responseNonce.isEmpty() || consentGiven.isEmpty()) {
            return Optional.empty();
        }
        // matches clears the session nonce, so a second call with the same session nonce returns
        // false. A valid denial with a wrong nonce is also rejected here, because this check runs
        // before the consent decision.
        if (!sessionNonce.matches(responseNonce.get())) {
            infoLog("The response nonce does not match the session nonce");
            return Optional.empty();
        }
        // An empty scope claim still yields a consent token, with an empty scope set.
        if (consentGiven.get()) {
            return Optional.of(RemoteConsentResponseToken.tokenWithConsentAndScopes(oAuth2Scopes.get()));
        }
        // Even for a denial, a scope claim must be present to get this far, though its values are
        // discarded.
        infoLog("The user denied the remote consent.");
        return Optional.of(RemoteConsentResponseToken.tokenWithoutConsent());
    }

    private Optional<Boolean> isConsentGiven(Ticket ticket) {
        Optional<KeyMultiValue> consentGiven = Optional.ofNullable(ticket.getValueForName(CONSENT_GIVEN_CLAIM_NAME));
        if (consentGiven.isEmpty()) {
            infoLog("The remote consent token does not contain a 'consent_given' claim and is therefore invalid.");
            return Optional.empty();
        }
        // Boolean.parseBoolean returns true only for "true" in any case; any other value, such as
        // "yes" or "1", counts as a denial.
        return Optional.of(Boolean.parseBoolean(consentGiven.get().getFirstValue()));
    }

    private Optional<List<OAuth2Scope>> scopeClaim(Ticket ticket) {
        Optional<KeyMultiValue> scopeClaim = Optional.ofNullable(ticket.getValueForName(SCOPE_CLAIM_NAME));
        if (scopeClaim.isEmpty()) {
            infoLog("The remote consent token does not contain a 'scope' claim and is therefore invalid.");
            return Optional.empty();
        }
        // All values of the claim are converted, so a multi-valued scope claim yields one scope
        // per value.
        return Optional.of(OAuth2Scope.convertToScopeList(scopeClaim.get().getValues()));
    }

    private Optional<RemoteConsentResponseNonce> nonce(Ticket ticket) {
        Optional<KeyMultiValue> consentNonce = Optional.ofNullable(ticket.getValueForName(CONSENT_NONCE_CLAIM_NAME));
        if (consentNonce.isEmpty()) {
            infoLog("The remote consent token does not contain a 'consent_nonce' claim and is therefore invalid.");
            return Optional.empty();
        }
        // Only the first value is kept; any further values of the claim are ignored.
        return Optional.of(new RemoteConsentResponseNonce(consentNonce.get().getFirstValue()));
    }

    private final Consumer<String> infoLog;

    private void infoLog(String message) {
        infoLog.accept(message);
    }
}
