package com.taldezo.iam.saml2.domain.model.sp;

import com.taldezo.iam.saml2.domain.model.Saml2RelayState;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Metadata from SAML2 SP SSO assertion.
 *
 * @param inResponseTo ID of the SP-Initiated SAML2 flow that issued the assertion.
 * @param relayState   RelayState sent to the IDP.
 * @param spEntityId        ID of the SP that the assertions is for.
 */
@Builder
public record Saml2SpSsoMetadata(
		@NonNull Optional<Saml2InResponseTo> inResponseTo,
		@NonNull Optional<Saml2RelayState> relayState,
		@NonNull Saml2SpEntityId spEntityId) {
}
