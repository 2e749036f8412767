/*
 * Configures an absolute redirect URI for a custom OAuth 2.0 client endpoint. The URI is kept as a
 * plain string with a getter. The static method marked ConfigurationValidator checks the stored
 * configuration: it looks the property up through the field name and display name constants, then
 * requires the value to be absolute.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
    description =
        "Includes redirect URI for a custom client endpoint in OAuth 2.0 authorization requests. The URI must not contain a fragment.",
    displayName = "OAuth 2.0 Custom Client Endpoint Redirect URI")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OAuth2CustomClientEndpointRedirectUriConfig
    implements OAuth2RedirectUriConfig {

  @StringProperty(
      description = "Absolute URI pointing to the custom OAuth 2.0 client endpoint.",
      optional = false,
      exampleValues = {
        "https://app.example/custom/oauth2/client",
        "https://iam.example/auth/ui/app/oauth2/client"
      },
      displayName = "Redirect URI")
  @Getter
  private String redirectUri;

  /**
   * Must equal the redirectUri field name, because the validator passes it to UriPropertyValidator
   * to find the configured value.
   */
  private static final String REDIRECT_URI_FIELD = "redirectUri";
  /**
   * Matches the displayName declared on the redirectUri property, so the two should change
   * together.
   */
  private static final String REDIRECT_URI_DISPLAY_NAME = "Redirect URI";

  /**
   * Works on the PluginConfiguration passed in, not on this instance's field. A failing check is
   * reported through the declared ConfigurationException.
   */
  @ConfigurationValidator
  static void validateUrl(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment)
      throws ConfigurationException {
    UriPropertyValidator.uriPropertyValidator(
            REDIRECT_URI_FIELD, REDIRECT_URI_DISPLAY_NAME, config, env, context)
        .validateIsAbsolute();
  }
}
