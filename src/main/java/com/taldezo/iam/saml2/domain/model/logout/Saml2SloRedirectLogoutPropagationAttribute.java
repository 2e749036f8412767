/*
 * Carries one single logout redirect URI as a user-session-scoped flow attribute and exposes it as
 * a one-element list of redirect URIs. It round-trips through mapify and demapify under one key,
 * and can also be rebuilt from a raw string map. Merging is refused, so a stored URI cannot be
 * replaced.
 */
package com.taldezo.iam.saml2.domain.model.logout;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.idpropagation.SingleLogoutRedirectUrisAttribute;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@EqualsAndHashCode
public final class Saml2SloRedirectLogoutPropagationAttribute implements UserSessionScopedFlowAttribute<Saml2SloRedirectLogoutPropagationAttribute>, SingleLogoutRedirectUrisAttribute {

    private static final String PROPAGATION_ID_KEY = "saml2LogoutPropagationUri";

    private final URI sloRedirectUri;

    @Override
    public Saml2SloRedirectLogoutPropagationAttribute mergeWith(Saml2SloRedirectLogoutPropagationAttribute newAttribute) {
        // Every merge fails, even with an equal attribute, so a second propagation URI for the
        // same session raises a FailureException instead of overwriting the first.
        throw new FailureException("Cannot replace logout propagation URI");
    }

    @Override
    public Saml2SloRedirectLogoutPropagationAttribute copyAttribute() {
        return new Saml2SloRedirectLogoutPropagationAttribute(sloRedirectUri);
    }

    public List<URI> getSloRedirectUris() {
        return List.of(this.sloRedirectUri);
    }

    public MapifiedValues mapify() {
        // Stored as the ASCII string form, so non-ASCII characters are percent-encoded; demapify
        // parses it back with URI.create.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(PROPAGATION_ID_KEY, this.sloRedirectUri.toASCIIString())
                .build();
    }

    public static Saml2SloRedirectLogoutPropagationAttribute demapify(MapifiedValues values) {
        return new Saml2SloRedirectLogoutPropagationAttribute(
                values.simpleValue(PROPAGATION_ID_KEY, URI::create));
    }

    public static Saml2SloRedirectLogoutPropagationAttribute deserializeSessionAttribute(Map<String,String> rawValues) {
        // A missing key, an empty value or a whitespace-only value all end in a FailureException,
        // while a malformed URI string makes URI.create throw IllegalArgumentException instead.
        var logoutPropagationUri = Optional.ofNullable(rawValues.get(PROPAGATION_ID_KEY))
                .filter(StringUtils::isNotBlank)
                .map(URI::create)
                .orElseThrow(() -> new FailureException("Failed to deserialize logoutPropagationUri"));

        return new Saml2SloRedirectLogoutPropagationAttribute(logoutPropagationUri);
    }
}
