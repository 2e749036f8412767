/*
 * Immutable parser settings for the OpenID Connect code grant, built through the Lombok builder
 * from OAuth2 parser settings and OIDC handler settings; the OAuth2 handler settings are derived
 * rather than stored.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class DefaultOpenIDConnectCodeGrantRequestParserSettings implements OpenIDConnectCodeGrantRequestParserSettings
{

	@NonNull
	@Getter
	private final OAuth2CodeGrantRequestParserSettings oauthSettings;
	@NonNull
	@Getter
	private final OpenIDConnectCodeGrantRequestHandlerSettings oidcRequestHandlerSettings;

	@Override
	public OAuth2CodeGrantRequestHandlerSettings oauthRequestHandlerSettings()
	{
		// Reads the handler settings from the wrapped OAuth2 parser settings on every call, so
		// they always match whatever those parser settings hold.
		return this.oauthSettings.requestHandlerSettings();
	}
}
