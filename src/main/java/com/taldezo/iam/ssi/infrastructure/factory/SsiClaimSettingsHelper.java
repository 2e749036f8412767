/*
 * Converts one additional-claim config into claim settings for both authentication step modules.
 * Each requested attribute gets a provider key that falls back to its name.
 */
package com.taldezo.iam.ssi.infrastructure.factory;

import com.taldezo.iam.ssi.application.configuration.SsiAttributeConfig;
import com.taldezo.iam.ssi.application.configuration.SsiClaimConfig;
import com.taldezo.iam.ssi.domain.model.step.IssuerId;
import com.taldezo.iam.ssi.domain.model.step.SsiAttributeSettings;
import com.taldezo.iam.ssi.domain.model.step.SsiClaimSettings;

import java.util.List;
import java.util.Optional;

final class SsiClaimSettingsHelper {

  private SsiClaimSettingsHelper() {}

  static SsiClaimSettings toClaimSettings(SsiClaimConfig claim) {
    // Issuer strings become IssuerId values in config order.
    List<IssuerId> trustedIssuers = claim.getTrustedIssuers().stream().map(IssuerId::new).toList();
    List<SsiAttributeSettings> attributeSettings =
        claim.getRequestedAttributes().stream()
            .map(SsiClaimSettingsHelper::toAttributeSettings)
            .toList();
    // Arguments are schema name, issuers and attributes. The step modules set the same three
    // fields through the builder.
    return new SsiClaimSettings(
        claim.getCredentialSchemaName(), trustedIssuers, attributeSettings);
  }

  private static SsiAttributeSettings toAttributeSettings(SsiAttributeConfig attribute) {
    // For example, attribute "age" with a null provider key maps to ("age", "age"). This matches
    // the user-attribute rule in the step modules.
    return new SsiAttributeSettings(
        attribute.getName(),
        Optional.ofNullable(attribute.getProviderKey()).orElse(attribute.getName()));
  }
}
