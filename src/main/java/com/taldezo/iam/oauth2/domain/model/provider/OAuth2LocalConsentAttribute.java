/*
 * Holds the data for a locally rendered consent step: the client's name, the scopes the user may
 * grant, and the scopes granted regardless. It converts them to and from a MapifiedValues map,
 * turning each scope entry into a map through OAuth2ScopeAttributeMapificationUtil.
 */
package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.NonNull;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

@Data
public final class OAuth2LocalConsentAttribute implements StepResultData {

	/**
	 * mapify and demapify share these keys, so renaming one changes the stored format that both
	 * sides read.
	 */
	private static final String CLIENT_NAME_KEY = "clientName";
	private static final String GRANTABLE_SCOPES_KEY = "grantableScopes";
	private static final String ALWAYS_GRANTED_SCOPES_KEY = "alwaysGrantedScopes";

	@NonNull
	private final String clientName;
	@NonNull
	private final List<OAuth2ScopeAttribute> grantableScopes;
	@NonNull
	private final Set<OAuth2ScopeAttribute> alwaysGrantedScopes;

    @Override
    public MapifiedValues mapify() {
        // Both scope collections are written with putIfNotEmpty, so an empty list or set leaves
        // its key out of the map instead of storing an empty collection.
        var builder = mapifiedValues()
                .put(CLIENT_NAME_KEY, clientName)
                .putIfNotEmpty(GRANTABLE_SCOPES_KEY, mapifyCollection(grantableScopes, OAuth2ScopeAttributeMapificationUtil::mapify))
                .putIfNotEmpty(ALWAYS_GRANTED_SCOPES_KEY, mapifyCollection(alwaysGrantedScopes, OAuth2ScopeAttributeMapificationUtil::mapify));
        return builder.build();
    }

    /**
     * The values go positionally into the Lombok-generated constructor, whose parameter order
     * follows the field order: name, then grantable scopes, then always-granted scopes.
     */
    public static OAuth2LocalConsentAttribute demapify(MapifiedValues demapifiedValues) {
        return new OAuth2LocalConsentAttribute(
                demapifiedValues.get(CLIENT_NAME_KEY),
                demapifiedValues.demapifyList(GRANTABLE_SCOPES_KEY, OAuth2ScopeAttributeMapificationUtil::demapify),
                demapifiedValues.demapifySet(ALWAYS_GRANTED_SCOPES_KEY, OAuth2ScopeAttributeMapificationUtil::demapify));
    }

}
