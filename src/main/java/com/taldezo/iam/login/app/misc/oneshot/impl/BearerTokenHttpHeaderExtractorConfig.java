/*
 * Plugin configuration without properties that supplies a bearer-token credential extractor.
 * newExtractor ignores the gateway config and returns a new AuthorizationBearerCredentialExtractor
 * on every call. As a result, instances made through the no-argument constructor or through the
 * builder behave the same.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.infrastructure.credential.AuthorizationBearerCredentialExtractor;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/*
 * Extracts a <bearer token> from the "Authorization" HTTP header.
 */
@Plugin(displayName = "Bearer Token HTTP Header Extractor (as Token Credential)",
		description = "<p>Extracts a bearer token from the \"Authorization\" HTTP header" +
				" and provides it as \"Token Credential\" to the authenticator.</p>" +
				"<p>This extractor is suitable for authenticators that are able to process token credentials," +
				" such as the \"Token Authenticator\" or the \"OAuth 2.0 Access Token Authenticator\".</p>")
@NoArgsConstructor
@Builder
public final class BearerTokenHttpHeaderExtractorConfig implements OneShotTargetApplicationConfig.CredentialExtractorFactory {

    @Override
    public AuthorizationBearerCredentialExtractor newExtractor(AirlockGatewayConfig wafConfig) {
        // Each call constructs a fresh extractor, and nothing is cached or reused here.
        return new AuthorizationBearerCredentialExtractor();
    }

}
