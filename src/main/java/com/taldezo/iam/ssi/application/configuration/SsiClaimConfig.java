package com.taldezo.iam.ssi.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * <p>
 * A claim with a credential schema name, a list of trusted issuers and a list of requested
 * attributes (attribute names according to the schema of the credential to be verified).<br>
 * If the trusted issuers list is empty, then a credential from any issuer is accepted.
 */
@Getter
@Builder
@NoArgsConstructor
@Plugin(displayName = "SSI Claim", description = "Information item to be requested from the holder and verified.")
public final class SsiClaimConfig {

  @StringProperty(description = "Credential schema name for this claim. Restricts the claim settings (trusted issuers " +
    "& requested attributes) to this schema.", exampleValues = "Person with Age Check", optional = false
  )
  private String credentialSchemaName;

  /**
   * Optional, but if present it needs at least one entry and no duplicates; absent or empty
   * accepts any issuer.
   */
  @StringListProperty(description = "Restricts credential to these issuer DIDs. If left empty, a credential is " +
    "accepted from any issuer.", optional = true,
    exampleElements = "did:web:core.trial.procivis-one.com:ssi:did-web:v1:7cf45c31-831f-4210-b413-d3866145ded9",
    minElements = 1, unique = true
  )
  @Singular
  private List<String> trustedIssuers;

  /**
   * At least one entry; the step fails if the holder withholds any of these.
   */
  @PluginListProperty(description = "Attributes to request from a user. These attributes must also exist in the " +
    "corresponding proof schema.\n" +
    "All requested attributes must be shared by the user, otherwise the step fails.",
    optional = false, minElements = 1
  )
  @Singular
  private List<SsiAttributeConfig> requestedAttributes;

  /**
   * Written by hand because the no-args constructor stops Lombok generating one for the
   * class-level builder. The builder passes fields in declaration order, so this parameter order
   * must match. The lists are stored as passed, not copied.
   */
  public SsiClaimConfig(String credentialSchemaName, List<String> trustedIssuers,
                        List<SsiAttributeConfig> requestedAttributes) {
    this.trustedIssuers = trustedIssuers;
    this.requestedAttributes = requestedAttributes;
    this.credentialSchemaName = credentialSchemaName;
  }

}
