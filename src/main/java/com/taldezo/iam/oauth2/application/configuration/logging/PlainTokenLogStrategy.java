/*
 * Token logging strategy that has no properties and hands out a plain token representation.
 */
package com.taldezo.iam.oauth2.application.configuration.logging;

import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.logging.PlainTokenRepresentation;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Logs the plain OAuth 2.0 Token. <p><b>Be aware</b> that logging token information is detrimental" +
        " to security.</p>",
        displayName = "Plain Token")
@Builder
@NoArgsConstructor
public final class PlainTokenLogStrategy implements OAuth2TokenLoggingStrategy {

    @Override
    public OAuth2TokenRepresentation tokenRepresentation() {
        // A new representation is created on each call, so callers never share an instance through
        // this strategy.
        return new PlainTokenRepresentation();
    }

}
