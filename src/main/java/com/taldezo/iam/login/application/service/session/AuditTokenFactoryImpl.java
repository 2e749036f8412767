package com.taldezo.iam.login.application.service.session;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.login.domain.model.session.AuditToken;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates AuditTokens via the configuration if available.
 *
 */
public final class AuditTokenFactoryImpl implements AuditTokenFactory {

    /**
     * Access to the Web Application Firewall config.
     */
    private final Provider<Optional<AirlockGatewayConfig>> wafConfig;

    /**
     * The current session id.
     */
    private final Provider<SessionId> sessionId;

    @Inject
    public AuditTokenFactoryImpl(
        Provider<Optional<AirlockGatewayConfig>> wafConfig,
        Provider<SessionId> sessionId
    ) {
        this.wafConfig = wafConfig;
        this.sessionId = sessionId;
    }

    /**
     * Creates an AuditToken for the given userId and the current session.
     * Without a Web Application Firewall config, the session id is used as token. Otherwise the configured audit
     * token determines the value; an empty value yields no AuditToken.
     *
     * @param userId The userId object for which a token will be generated.
     * @return An AuditToken if it was possible to create one.
     */
    @Override
    public Optional<AuditToken> createAuditToken(UserId userId) {
        // The session ID is read before the config check because both branches use it. Optional.of
        // in the first branch requires it to be non-null.
        var id = sessionId.get().id();
        if (wafConfig.get().isEmpty()) {
            // Without a gateway config, the token is always the session ID and is never empty.
            return Optional.of(id).map(AuditToken::new);
        } else {
            var airlockGatewayConfig = wafConfig.get().get();
            var auditTokenFactory = airlockGatewayConfig.getAuditToken();
            var auditer = auditTokenFactory.getAuditTokenValue(id, userId.getValue());
            // trimToNull maps null, empty or whitespace-only values to an empty result and strips
            // surrounding whitespace. For example, " abc " becomes "abc".
            return Optional.ofNullable(StringUtils.trimToNull(auditer)).map(AuditToken::new);
        }
    }
}
