/*
 * Pairs an assertion's SSO metadata with its attributes, built through a Lombok builder.
 */
package com.taldezo.iam.saml2.domain.model.sp;

import lombok.Builder;

@Builder
public record Saml2SpSsoAssertionData(Saml2SpSsoMetadata ssoMetadata, Saml2SpAssertionAttributes assertionAttributes) {}
