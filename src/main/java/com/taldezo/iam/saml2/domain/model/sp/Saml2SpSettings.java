/*
 * Immutable, builder-made SP settings. Lombok's @NonNull makes construction fail on a null entity
 * ID, while the resolver for IDP-initiated relay state stays optional.
 */
package com.taldezo.iam.saml2.domain.model.sp;

import com.taldezo.iam.login.domain.model.location.propagate.TargetURIResolver;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
public class Saml2SpSettings {
	@NonNull
	Saml2SpEntityId spEntityId;
	Optional<TargetURIResolver> idpInitiatedRelayStateResolver;
}
