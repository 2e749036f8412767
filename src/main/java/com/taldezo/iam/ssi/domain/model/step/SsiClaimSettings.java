/*
 * Builder-built settings for one requested claim: its schema name, trusted issuer IDs and
 * requested attribute settings.
 */
package com.taldezo.iam.ssi.domain.model.step;

import lombok.Builder;

import java.util.List;

@Builder
public record SsiClaimSettings(String schemaName,
                                      List<IssuerId> trustedIssuers,
                                      List<SsiAttributeSettings> requestedAttributes) {
}
