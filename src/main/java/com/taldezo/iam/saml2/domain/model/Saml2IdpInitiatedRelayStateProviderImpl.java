/*
 * Derives the IdP-initiated RelayState from the resolver in the SP settings.
 */
package com.taldezo.iam.saml2.domain.model;

import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSettings;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Takes the RelayState from the IdP-initiated relay state URI that the service provider configures
 * (its default value, as no location comes with an IdP-initiated sign-on); none when it configures
 * none.
 */
public class Saml2IdpInitiatedRelayStateProviderImpl implements Saml2IdpInitiatedRelayStateProvider {

    private final Saml2SpSettings spSettings;

    @Inject
    public Saml2IdpInitiatedRelayStateProviderImpl(Saml2SpSettings spSettings) {
        this.spSettings = spSettings;
    }

    @Override
    public Optional<Saml2RelayState> provide() {
        // The getter returns a possibly null Optional, so ofNullable followed by flatMap treats
        // both null and an empty Optional as no resolver. The resolver is asked with an empty
        // location, and the resolved URI's string becomes the RelayState.
        return Optional.ofNullable(spSettings.getIdpInitiatedRelayStateResolver()).flatMap(resolver -> resolver)
                .map(resolver -> resolver.resolveTargetUri(Optional.empty()))
                .map(uri -> Saml2RelayState.relayState(uri.toString()));
    }
}
