/*
 * Turns the current user session's recorded OIDC user-agent sessions into back-channel logout
 * actions, one per distinct combination of authorization server, client and subject. For each one
 * it loads the relying-party settings, builds a logout token carrying the user-agent session id,
 * signs it with the loaded client, and wraps the result in a BackchannelLogoutImpl. A missing
 * setting, a token build error, a missing client or a signing error each drop only that entry,
 * with a log line. The rest of the list is still returned. Nothing is sent here; callers run each
 * logout's call().
 */
package com.taldezo.iam.oauth2.infrastructure.logoutaction;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogout;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogoutSettings;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogoutSettingsProvider;
import com.taldezo.iam.oauth2.domain.model.logoutaction.OidcBackchannelLogoutGenerator;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessions;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessions.OidcUserAgentSession;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.oauth2.domain.model.token.IdTokenBuilder;
import com.taldezo.iam.oauth2.domain.model.token.IdTokenBuilder.IdTokenBuilderBuilder;
import com.taldezo.iam.oauth2.domain.model.token.IdTokenBuilder.IdTokenException;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator.generateAlphanumericRandomString;
import static java.lang.String.format;
import static java.util.Collections.emptyMap;

public final class OidcBackchannelLogoutGeneratorImpl implements OidcBackchannelLogoutGenerator {

    private static final ELogger LOG = ELoggerFactory.getLogger(OidcBackchannelLogoutGeneratorImpl.class);

    /**
     * Despite its name, this supplies the per-RP back-channel settings; it and userSession are
     * resolved through Provider on every use, not at construction.
     */
    private final Provider<BackchannelLogoutSettingsProvider> openIdProvider;
    private final Provider<UserSession> userSession;

    @Inject
    public OidcBackchannelLogoutGeneratorImpl(Provider<BackchannelLogoutSettingsProvider> openIdProvider, Provider<UserSession> userSession) {
        this.userSession = userSession;
        this.openIdProvider = openIdProvider;
    }

    @Override
    public List<BackchannelLogout> generateLogouts() {
        // A session with no recorded OIDC user-agent sessions yields an empty list, with no
        // settings lookups.
        Optional<OidcUserAgentSessions> sessions = userSession.get().findUserSessionAttribute(OidcUserAgentSessions.class);
        if (sessions.isEmpty()) {
            return Collections.emptyList();
        }
        // Collecting into a set of UniqueSession records removes duplicates by record equality.
        // Two entries with the same server, client and subject produce one logout. Set iteration
        // order is unspecified, so the order of the returned list is too.
        Set<UniqueSession> uniqueSessions = sessions.get().sessions().stream()
                .map(UniqueSession::new)
                .collect(Collectors.toSet());
        return uniqueSessions.stream()
                .flatMap(session -> createLogout(session, sessions.get().userAgentSessionId()).stream()).toList();
    }

    private Optional<BackchannelLogout> createLogout(UniqueSession session,
                                                     OidcUserAgentSessionId oidcUserAgentSessionId) {
        OAuth2ClientId clientId = session.clientId();

        Optional<BackchannelLogoutSettings> rpSettings =
                openIdProvider.get().getBackchannelLogoutSettings(session.asId(), clientId);
        // An absent settings entry means back-channel logout is disabled for that RP; it is logged
        // at info level, and the chain below then yields empty.
        if (rpSettings.isEmpty()) {
            LOG.info(format("Back-channel logout is disabled for RP %s on OP %s.", quote(clientId), quote(session.asId())));
        }

        // Each stage runs only if the previous one produced a value, so an empty result at token
        // creation or signing skips the later stages.
        return rpSettings
                .flatMap(settings -> createToken(settings.issuer(), session.sub(), clientId, oidcUserAgentSessionId))
                .flatMap(token -> sign(rpSettings.get(), token))
                .map(token -> BackchannelLogoutImpl.builder()
                        .openIdProvider(session.asId())
                        .relyingParty(clientId)
                        .logoutToken(token)
                        .backchannelLogoutUri(rpSettings.get().clientSettings().backchannelLogoutUri())
                        .httpClientSupplier(rpSettings.get().clientSettings().closeableHttpClientSupplier())
                        .tokenRepresentation(rpSettings.get().tokenRepresentation())
                        .build());
    }

    /**
     * Builds an unsigned token; a build failure is logged as an error and turned into an empty
     * result so that one bad entry does not abort the whole list.
     */
    private Optional<IdTokenBuilder> createToken(Issuer issuer, String sub, OAuth2ClientId clientId,
                                                 OidcUserAgentSessionId oidcUserAgentSessionId) {
        IdTokenBuilderBuilder builder = IdTokenBuilder.builder()
                .logger(LOG)
                // Issuer Claim: http://openid.net/specs/openid-connect-core-1_0.html#IDToken
                .issuer(issuer.getValue())
                // Subject Claim: http://openid.net/specs/openid-connect-core-1_0.html#IDToken
                .subject(sub)
                // Audience Claim: http://openid.net/specs/openid-connect-core-1_0.html#IDToken
                .audience(clientId.id())
                // IssuedAt Claim: http://openid.net/specs/openid-connect-core-1_0.html#IDToken
                .issueTime(new Date())
                // Expiration Claim: https://openid.net/specs/openid-connect-backchannel-1_0.html#LogoutToken
                .expirationTime(Date.from(Instant.now().plus(Duration.ofMinutes(5))))
                .oidcUserAgentSessionId(oidcUserAgentSessionId.id())
                // JWT ID Claim: https://openid.net/specs/openid-connect-backchannel-1_0.html#LogoutToken
                .jwtId(generateAlphanumericRandomString(27))
                // Events Claim: https://openid.net/specs/openid-connect-backchannel-1_0.html#LogoutToken
                .claim("events", Map.of("http://schemas.openid.net/event/backchannel-logout", emptyMap()));
        try {
            return Optional.of(builder.build());
        } catch (IdTokenException e) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to create OIDC Backchannel-Logout Token", e);
            return Optional.empty();
        }
    }

    /**
     * Loads the client through the settings' clientLoader on every call and signs the token for
     * that client. A missing client or a signing error is logged and gives an empty result.
     */
    private static Optional<String> sign(BackchannelLogoutSettings rpSettings, IdTokenBuilder token) {
        Optional<OAuth2Client> oAuth2Client = rpSettings.clientLoader().get();
        if (oAuth2Client.isEmpty()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to load OIDC Client");
            return Optional.empty();
        }
        try {
            IdToken signedToken = rpSettings.signer().signed(token, oAuth2Client.get());
            // Only the serialized token string is kept; the IdToken object is discarded.
            return Optional.of(signedToken.tokenString());
        } catch (IdTokenException e) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to sign OIDC Backchannel-Logout Token", e);
            return Optional.empty();
        }
    }

    /**
     * Key for removing duplicates: only the server id, client id and subject take part in
     * equality, so any other data on OidcUserAgentSession is ignored when merging entries.
     */
    private record UniqueSession(AuthorizationServerId asId, OAuth2ClientId clientId, String sub) {
        private UniqueSession(OidcUserAgentSession session) {
            this(session.asId(), session.clientId(), session.sub());
        }
    }
}
