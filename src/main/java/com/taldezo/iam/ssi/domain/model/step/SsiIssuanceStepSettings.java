/*
 * Immutable issuance step settings: a credential schema, a value map provider and a list of
 * attribute mappings.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.ssi.application.configuration.SsiAttributeMapping;

import java.util.List;

public record SsiIssuanceStepSettings(CredentialSchema credentialSchema, ValueMapProvider valueMapProvider,
                                      List<SsiAttributeMapping> attributeMappings) {}
