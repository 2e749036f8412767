/*
 * Looks up authorization server configurations, either one by its AuthorizationServerId or all of
 * them.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;

import java.util.Collection;
import java.util.Optional;

public interface OAuth2AsConfigsSpec {

	/**
	 * An empty Optional means no configuration matched.
	 */
	Optional<? extends OAuth2AuthorizationServerConfigSpec> findOAuth2AuthorizationServerConfigSpec(AuthorizationServerId asId);

	Collection<? extends OAuth2AuthorizationServerConfigSpec> getOAuth2AuthorizationServerConfigSpecs();
}
