/*
 * Holds the identifier of one OAuth 2.0 / OpenID Connect authorization server as a plugin
 * configuration value. The plugin annotations describe how the setting is presented and validated,
 * and Lombok adds the getter, a builder, and no-argument and all-argument constructors.
 */
package com.taldezo.iam.common.application.configuration.oauth2;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = "OAuth 2.0 Authorization Server Identifier", 
    description = """
    <p>Unique identifier of an OAuth 2.0 / OpenID Connect Authorization Server.</p>
    <p>This identifier is used in all 'v3'-URLs of this AS.</p>""")
@PluginLicenseRestriction(
    moduleAffiliation = "OAuthServer")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2ASIdentifierConfig {

  /**
   * Required, 1 to 50 characters, limited to ASCII letters, digits, hyphen, dot and underscore;
   * for example "as-main_1.0" matches and "my as" does not, because of the space.
   */
  @StringProperty(
      description = """
          <p>The unique identifier of this AS. This identifier is used in the endpoint URLs.</p>
          <p>When changed, all persisted clients have to re-register because their association with this AS is stored
          in the database.</p>
          <p>Note that the issuer ID also contains this identifier.</p>""",
      optional = false,
      validationRegex = "[a-zA-Z0-9-._]+",
      minLength = 1,
      maxLength = 50
      )
  private String identifier;

  /**
   * Holds the name of the field above, so it has to be changed together with that field.
   */
  public static final String IDENTIFIER_PROPERTY = "identifier";
}
