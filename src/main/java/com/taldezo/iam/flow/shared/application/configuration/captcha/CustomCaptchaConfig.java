/*
 * Plugin config for a CAPTCHA provider that verifies responses against a server whose API matches
 * reCAPTCHA. Properties are split into a Basic Settings group, open by default, and a collapsed
 * Proxy Settings group, in that order. The framework fills the fields, and a static validator
 * checks the service URL when the configuration is validated. Getters expose the values read-only,
 * and the proxy getters are marked nullable because those properties are optional.
 */
package com.taldezo.iam.flow.shared.application.configuration.captcha;

import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.flow.shared.api.application.configuration.captcha.CaptchaProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Plugin(
    displayName = "Custom CAPTCHA",
    description = "Requires a user to solve a custom CAPTCHA challenge.</br>\n"
        + "Intended for use with a CAPTCHA Server that is API-compatible with reCAPTCHA. For "
        + "reCAPTCHA and hCAPTCHA the according plugins should be used instead.</br>\n"
        + "This plugin configuration does not affect the Loginapp UI. You will need to adapt it "
        + "with design kit customization."
)
@Groups(groupSequence = {
    "Basic Settings",
    CustomCaptchaConfig.PROXY_SETTINGS
},
    openGroups = {"Basic Settings"}
)
public final class CustomCaptchaConfig implements CaptchaProviderConfig {

  // Used by both the Groups annotation and each proxy field's GroupProperty, so the group name is
  // defined once.
  static final String PROXY_SETTINGS = "Proxy Settings";

  @StringProperty(
      description = "<p>"
          + "The site key can be assumed to be public knowledge and"
          + " identifies the associated CAPTCHA account."
          + "</p>",
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String siteKey;

  // Required and flagged sensitive in the plugin metadata, unlike the site key.
  @StringProperty(
      description = "<p>"
          + "The secret is used to validate the CAPTCHA challenge response on the custom CAPTCHA server."
          + "</p>",
      isSensitive = true,
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String secretKey;

  // Required; its display name comes from a constant that is also passed to the validator, so both
  // use the same label.
  @StringProperty(
      description = "URL of the CAPTCHA service to use."
          + " The CAPTCHA validation will be performed against a CAPTCHA server with this URL."
          + " The server API must match the reCAPTCHA API."
          + " <p>For example, the API request for reCAPTCHA is"
          + " 'https://google.com/recaptcha/api/siteverify' as POST method with the 'secret' and the"
          + " user 'response' token as POST parameters. </p>",
      displayName = CAPTCHA_SERVICE_URL_DISPLAY_NAME,
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String captchaServiceUrl;

  // Must match the captchaServiceUrl field name, because the validator receives this string to
  // locate the property; renaming the field without updating this string breaks the check.
  private static final String CAPTCHA_SERVICE_URL_FIELD = "captchaServiceUrl";

  private static final String CAPTCHA_SERVICE_URL_DISPLAY_NAME = "CAPTCHA Service URL";

  // Primitive boolean with a false default, so it is never null even when left unset.
  @BooleanProperty(description = "Whether a CAPTCHA solution is always required."
      + " By default, solving a CAPTCHA in a step will cause subsequent steps with CAPTCHA to "
      + "skip CAPTCHA verification. When this setting is enabled, the user is always required to "
      + "solve the CAPTCHA for this step, irrespective of whether a CAPTCHA has previously been "
      + "solved. Later CAPTCHA verifications are also not influenced by the step using this CAPTCHA, "
      + "i.e. solving the CAPTCHA in this step has no effect on later CAPTCHA verifications. When this "
      + "setting is disabled, no CAPTCHA is required if a CAPTCHA was resolved in a preceding step, "
      + "unless the preceding Custom Captcha Step had this setting activated.",
      displayName = "Enforce CAPTCHA for step",
      optional = true,
      defaultValue = "false")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private boolean enforceCaptchaForStep;

  // Optional with a default value, unlike the three required basic settings above it.
  @StringProperty(
      description = "The type is used to differentiate multiple types of CAPTCHA (reCAPTCHA, hCAPTCHA or multiple custom CAPTCHA)."
          + " If you use multiple custom CAPTCHA make sure this type is unique. ",
      optional = true,
      defaultValue = "CUSTOM_CAPTCHA")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private String type;

  @StringProperty(
      description = "URI of a HTTP proxy the connector should use."
          + " If the port component of the URI is absent then a default port of 8080 is assumed."
          + " If this property is left empty then no proxy will be used.",
      displayName = "Proxy URI",
      optional = true,
      exampleValues = "https://proxy.company.com"
  )
  @GroupProperty(groupIdentifier = PROXY_SETTINGS)
  private String proxyUri;

  private static final String FIELD_PROXY_URI = "proxyUri";

  @StringProperty(
      description = "Username for the proxy if proxy authentication is used.",
      optional = true
  )
  @GroupProperty(groupIdentifier = PROXY_SETTINGS)
  private String proxyLoginUser;

  // The only proxy property marked sensitive; the user name is not.
  @StringProperty(
      description = "Password for the proxy if proxy authentication is used.",
      optional = true,
      isSensitive = true
  )
  @GroupProperty(groupIdentifier = PROXY_SETTINGS)
  private String proxyLoginPassword;

  // Static and annotated, so the framework calls it with the raw configuration rather than a built
  // instance, and it reports failures as ConfigurationException.
  @ConfigurationValidator
  static void checkCaptchaServiceUrl(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment)
      throws ConfigurationException {
    // Checks run in sequence: the value must be a URI, then must carry no query and no fragment;
    // for example, a URL ending in ?a=1 or #top is rejected.
    UriPropertyValidator.uriPropertyValidator(
        CAPTCHA_SERVICE_URL_FIELD,
        CAPTCHA_SERVICE_URL_DISPLAY_NAME,
        config, env, context)
        .validateIsUri()
        .validateHasNoQuery()
        .validateHasNoFragment();
  }

  public String getSiteKey() {
    return siteKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getCaptchaServiceUrl() {
    return captchaServiceUrl;
  }

  public boolean isEnforceCaptchaForStep() {
    return enforceCaptchaForStep;
  }

  public String getType() {
    return type;
  }

  // Null when no proxy is configured, so callers must check it before setting up a proxy.
  @Nullable
  public String getProxyUri() {
    return proxyUri;
  }

  // May be null even when a proxy URI is set, since proxy authentication is optional.
  @Nullable
  public String getProxyLoginUser() {
    return proxyLoginUser;
  }

  // Returns the sensitive password as stored; null when no proxy authentication is configured.
  @Nullable
  public String getProxyLoginPassword() {
    return proxyLoginPassword;
  }
}
