/*
 * Supplies one OAuth2 resource entry that holds the user's name as produced by the injected
 * OAuth2UsernameTransformer. getResourceResult checks the optional claim condition against the
 * granted scopes. If the condition passes, it pairs the configured identifier with the transformed
 * name. The clientId argument is not used.
 */
package com.taldezo.iam.oauth2.domain.model.resource;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2UsernameResourceProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;

@LogicForConfig(OAuth2UsernameResourceProviderConfig.class)
public final class OAuth2UsernameResourceProvider implements OAuth2ResourceProvider {

	private final Provider<OAuth2ResourceIdentifier> identifier;
	/**
	 * Despite its name, this field holds the username transformer passed to the constructor, and
	 * it is applied to the whole PersistentUser.
	 */
	private final Provider<OAuth2UsernameTransformer> usernameProvider;
    private final Provider<Optional<ClaimCondition>> condition;

	@Inject
	public OAuth2UsernameResourceProvider(
			Provider<OAuth2ResourceIdentifier> identifier,
			Provider<OAuth2UsernameTransformer> usernameTransformer,
            Provider<Optional<ClaimCondition>> condition) {

		this.identifier = identifier;
		this.usernameProvider = usernameTransformer;
        this.condition = condition;
    }

	@Override
	public Optional<OAuth2ResourceResult> getResourceResult(PersistentUser user, Set<OAuth2Scope> givenScopes,
            OAuth2ClientId clientId) {
	    // A result is withheld only when a condition is configured and the given scopes do not
	    // satisfy it.
	    if (condition.get().isPresent() && !condition.get().get().isSatisfied(givenScopes)) {
            return Optional.empty();
        }
		// Any value the transformer returns is added as is, without checks.
		return Optional.of(OAuth2ResourceResult.resourceResult()
		        .add(identifier.get(), usernameProvider.get().apply(user)));
	}
}
