/*
 * Defines a redirect target as a plugin configuration: a required URI string plus an optional,
 * ordered chain of URI transformer plugins. One class fills several redirect-target and link roles
 * through the interfaces it implements. Lombok generates the getters, both public constructors and
 * a builder whose transformer list is filled one element at a time. A static validator reads the
 * effective target URI from the plugin configuration and rejects any value that java.net.URI
 * cannot parse.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.flow.ui.application.configuration.OnCompletedRedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.PublicFlowRedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.PublicSelfServiceLinkConfig;
import com.taldezo.iam.flow.ui.application.configuration.RedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.UserSelfRegLinkConfig;
import com.taldezo.iam.login.api.application.configuration.location.propagate.IdentityPropagatorURITransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * An URI which is used as flow redirect target.
 *
 * <p>The configured target URI can be modified using {@link IdentityPropagatorURITransformerConfig} plugins, yielding
 * the resulting URI.
 *
 */
@Plugin(displayName = "Redirect to URI",
    description = "Defines an URI that can modified using transformers. "
        + "The resulting URI is used as redirect target after completing a flow.")
@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class ExternalTargetUriConfig implements
    PublicFlowRedirectTargetConfig,
    OnCompletedRedirectTargetConfig,
    RedirectTargetConfig,
    UserSelfRegLinkConfig,
    PublicSelfServiceLinkConfig {

  /**
   * Must equal the name of the targetUri field, because the validator looks the value up by this
   * key; renaming the field without changing this constant breaks the lookup.
   */
  private static final String TARGET_URI_FIELD = "targetUri";
  /**
   * Shared by the property annotation and the validation error message, so both show the same
   * label.
   */
  private static final String TARGET_URI_DISPLAY_NAME = "Target URI";
  @StringProperty(
      displayName = TARGET_URI_DISPLAY_NAME,
      description = "The URI to be redirected to (after applying the URI Transformers). "
          + "Must result in a valid URI that is absolute or relative to the host.",
      optional = false,
      exampleValues = {"https://my-ebanking.ch", "/ebanking"})
  private String targetUri;

  private static final String URI_TRANSFORMERS_DISPLAY_NAME = "URI Transformers";
  /**
   * Optional as a whole, but with minElements set to 1 a configured list needs at least one
   * transformer.
   */
  @PluginListProperty(
      displayName = URI_TRANSFORMERS_DISPLAY_NAME,
      description = "The chain of URI transformers to transform the Target URI. "
          + "The transformers are applied in the configured order. "
          + "If any transformer produces a 'veto', the untransformed Target URI is used.",
      optional = true,
      minElements = 1)
  @Singular
  private List<IdentityPropagatorURITransformerConfig> uriTransformers;

  @ConfigurationValidator
  static void checkDefaultValue(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment) throws ConfigurationException {
    String defaultValue = StringPropertyValueReader.effectiveStringConfigValue(config, TARGET_URI_FIELD, env, context);
    try {
      new URI(defaultValue);
    } catch (URISyntaxException ex) {
      // Reports the parse failure against the targetUri property and keeps the URISyntaxException
      // as the cause, so the exact syntax error stays available.
      throw new PropertyConstraintViolationException(TARGET_URI_FIELD, config, env, context,
          "The " + TARGET_URI_DISPLAY_NAME + " must be a valid URI", ex);
    }
  }
}
