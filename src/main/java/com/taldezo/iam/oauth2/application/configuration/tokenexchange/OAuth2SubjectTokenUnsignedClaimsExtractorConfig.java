/*
 * Holds the issuer allow-list for a subject token validation mode that, per its plugin
 * description, reads the token's claims without checking the signature. It has no other settings
 * or behavior. Lombok supplies private fields, getters, a builder and both a no-argument and an
 * all-argument constructor.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange;

import com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

@Plugin(
  displayName = "Subject Token Unsigned Claims Extractor",
  description = "Requires a subject token to be present in the token exchange request, but does not check the signature.\n" +
                "Tokens are expected to have at least the following claims: <tt>iss</tt> <tt>sub</tt>. " +
                "If present, the claims <tt>exp</tt> and <tt>nbf</tt> are validated.<br>\n" +
                "<b>Caution</b>: JWT tokens with <tt>alg=none</tt> are accepted: This may be a security risk."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class OAuth2SubjectTokenUnsignedClaimsExtractorConfig implements OAuth2SubjectTokenValidationConfig {

  /**
   * Optional, with no minimum size. Per its description, an empty list admits tokens from any
   * issuer, whereas the OIDC discovery variant requires at least one entry.
   */
  @PluginListProperty(
    description = "Only tokens issued by these issuers can be exchanged at the endpoint. If left empty, all issuers are allowed.",
    optional = true
  )
  List<OAuth2IssuerIdConfig> allowedTokenIssuers;
}
