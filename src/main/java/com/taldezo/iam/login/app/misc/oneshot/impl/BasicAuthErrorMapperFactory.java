package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/*
 * Configuration of a {@link BasicAuthErrorMapper}, which responds with a Basic Auth challenge, consisting of
 * HTTP status code 401 (Unauthorized) and an HTTP header "WWW-Authenticate" with a realm parameter.
 */
@Plugin(displayName = "Basic Auth Error Mapper",
		description = "<p>Error Mapper that initiates Basic Authentication when the client does not send credentials or the credentials are not valid.</p>" +
				"<p>This plugin is designed to be used with \"Basic Auth HTTP Header Extractor\".</p>")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BasicAuthErrorMapperFactory implements OneShotTargetApplicationConfig.ErrorMapperFactory {

	/**
	 * Mandatory, because every challenge carries the realm and BasicAuthErrorMapper rejects null.
	 */
	@StringProperty(
			description = "The realm that is sent to the client when basic authentication is initiated.",
			exampleValues = "My Server",
			optional = false
	)
	private String realm;

	@Override
	public BasicAuthErrorMapper newErrorMapper(AirlockGatewayConfig wafConfig) {
		// The cookie name comes from the gateway configuration, so the challenge's control cookie
		// uses the name configured there.
		return new BasicAuthErrorMapper(
				realm,
				wafConfig.getControlCookieName()
		);
	}
}
