/*
 * Carries consent scopes as a flow attribute and converts them to and from mapified values: mapify
 * stores the scope names under one key, and demapify rebuilds scope objects from that entry.
 * Merging with another instance always fails, so a stored consent attribute cannot be combined
 * with a newer one.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Set;

/**
 * Stores the scopes the user has already confirmed to be granted during an OAuth2 authorization code grant flow.
 */
@Getter
@AllArgsConstructor
public class OAuth2AuthorizationCodeGrantConsentSessionAttribute implements MultiFlowScopedFlowAttribute<OAuth2AuthorizationCodeGrantConsentSessionAttribute> {

	/**
	 * mapify and demapify must use this same key, or a stored attribute cannot be read back.
	 */
	private static final String SCOPES_KEY = "scopes";

	/** The scopes already confirmed to be granted. */
	private final Set<OAuth2Scope> grantedScopes;

	@Override
	public OAuth2AuthorizationCodeGrantConsentSessionAttribute mergeWith(OAuth2AuthorizationCodeGrantConsentSessionAttribute newAttribute) {
		// Throws for every argument, even one holding identical scopes.
		throw new FailureException("Cannot change consent session attribute during flow.");
	}

	public MapifiedValues mapify() {
		// Scopes become their names, collected into a list in the set's iteration order; for
		// example, the scopes openid and email give a two-name list under the scopes key.
		return MapifiedValuesBuilder.mapifiedValues()
									.put(SCOPES_KEY, OAuth2Scope.convertToScopeNames(this.grantedScopes).stream().toList())
									.build();
	}

	public static OAuth2AuthorizationCodeGrantConsentSessionAttribute demapify(MapifiedValues values) {
		// Each stored name is cast to String and turned back into a scope with OAuth2Scope.of.
		return new OAuth2AuthorizationCodeGrantConsentSessionAttribute(values.demapifySimpleSet(SCOPES_KEY, name -> OAuth2Scope.of((String) name)));
	}
}
