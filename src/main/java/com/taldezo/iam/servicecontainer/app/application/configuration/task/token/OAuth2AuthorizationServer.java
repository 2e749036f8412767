/*
 * Deletes every OAuth 2.0 session a user holds on one configured authorization server and logs how
 * many tokens went with them. cleanupForUser turns the configured identifier into an
 * AuthorizationServerId and builds a session repository from the configured jOOQ settings, bound
 * to that id. It then asks the repository to delete the user's sessions and logs the token count
 * from the returned statistics. No repository is kept between calls; each cleanup builds its own.
 * Instances are listed in OAuth2TokenCleanup, which calls cleanupForUser on each one.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSessionRepository;
import com.taldezo.iam.oauth2.domain.model.session.OperationStatistics;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ExtendedSessionRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositorySettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Configures the removal of OAuth 2.0 tokens after credential generation.",
        displayName = "OAuth 2.0 Authorization Server"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2AuthorizationServer {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2AuthorizationServer.class);

    @PluginProperty(
            optional = false,
            description = "The authorization server identifier.",
            displayName = "OAuth 2.0 Authorization Server Identifier")
    private OAuth2ASIdentifierConfig authorizationServerIdentifier;

    @PluginProperty(
            description = "The OAuth 2.0 session repository to use with the server identifier defined above.",
            optional = false,
            displayName = "OAuth 2.0 Session Repository")
    private OAuth2SessionRepositoryConfig sessionRepository;

    /**
     * The suppliers only return the values captured here, so the repository stays tied to this
     * server id and these settings for its whole lifetime.
     */
    private OAuth2ExtendedSessionRepository oAuth2SessionRepository(final AuthorizationServerId authorizationServerId) {
        OAuth2SessionRepositorySettings settings =
                new OAuth2SessionRepositorySettings(sessionRepository.jooqConfig(), false);
        return new OAuth2ExtendedSessionRepositoryImpl(() -> settings, () -> authorizationServerId);
    }

    /**
     * Any exception from the identifier lookup or from the delete goes to the caller, and the log
     * line is then skipped.
     */
    public void cleanupForUser(UserId uid) {
        AuthorizationServerId authorizationServerId = AuthorizationServerId.authorizationServerId(
                authorizationServerIdentifier.getIdentifier());
        OperationStatistics statistics = oAuth2SessionRepository(authorizationServerId)
                .deleteAllSessionsByUser(uid);
        // The user and server identifiers pass through LogUtil.logSafeQuote before formatting. The
        // logged number is the token count from the statistics, not a session count.
        LOG.info(String.format("Deleted %d OAuth 2.0 tokens for user %s and AS %s " +
                        "as a result of credential generation",
                statistics.getTokenCount(),
                LogUtil.logSafeQuote(uid),
                LogUtil.logSafeQuote(authorizationServerId)));
    }

}
