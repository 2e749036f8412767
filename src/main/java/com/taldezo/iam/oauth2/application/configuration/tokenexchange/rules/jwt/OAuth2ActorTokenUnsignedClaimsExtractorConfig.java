/*
 * Configures actor token validation that, per its plugin description, reads the claims of a
 * required actor token without checking its signature. Only iss and sub are required, and exp and
 * nbf are checked if present. The only setting is an optional issuer allow-list, exposed through a
 * Lombok getter and filled through the builder or the all-args constructor.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Extract provided actor token without checking signature.
 */
@Plugin(displayName = "Actor Token Unsigned Claims Extractor", description =
    "Requires an actor token to be present in the token exchange request, but does not check the signature.\n"
    + "Tokens are expected to have at least the following claims: <tt>iss</tt> <tt>sub</tt>. If present, the claims <tt>exp</tt> and <tt>nbf</tt> are validated.<br>\n" +
    "<b>Caution</b>: JWT tokens with <tt>alg=none</tt> are accepted: This may be a security risk.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
public class OAuth2ActorTokenUnsignedClaimsExtractorConfig implements OAuth2ActorTokenValidationConfig {

  /**
   * Optional, so it may stay null, for example after the no-args constructor or a builder that
   * never sets it. The description treats an empty list as allowing every issuer, unlike the OIDC
   * discovery variant, which requires at least one.
   */
  @PluginListProperty(
      description = "Only tokens issued by these issuers can be exchanged at the endpoint. " +
          "If left empty, all issuers are allowed.", optional = true
  )
  private List<OAuth2IssuerIdConfig> allowedTokenIssuers;
}
