/*
 * Contract for the optional RelayState added to IdP-initiated single sign-on.
 */
package com.taldezo.iam.saml2.domain.model;

import java.util.Optional;

/**
 * The RelayState that an IdP-initiated single sign-on sends to the service provider.
 */
public interface Saml2IdpInitiatedRelayStateProvider {

    Optional<Saml2RelayState> provide();
}
