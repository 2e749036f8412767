/*
 * Configures a plugin that yields an SSO ticket string. Value map providers are applied in order
 * to build one map, each TicketKeyValue copies a selected entry into the ticket, and the
 * TicketEncoder turns the ticket into a string. Validity and URL encoding are stored as raw
 * seconds and a charset name, and are exposed converted as a Duration and a Charset. The static
 * validator checks the charset name when the configuration is validated.
 */
package com.taldezo.iam.flow.shared.application.configuration;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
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
import lombok.Singular;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(description = "Provides an SSO ticket (e.g. a JWT ticket) as a string.")
public final class TicketStringProviderConfig implements StringValueProviderConfig {

  @Getter
  @Singular
  @PluginListProperty(
      description = "These plugins provide the map of all values that are available "
          + "to create the ticket. Use the \"Key-Value Pairs\" property to define how the provided "
          + "values are mapped into the ticket. "
          + "The value providers are applied in the configured order. "
          + "Later providers can overwrite values of earlier ones.",
      optional = true)
  private List<ValueMapProviderConfig> valueProviders;

  /**
   * Each entry looks up its valueSelector in the merged provider map. The builder behaves as for
   * valueProviders, with a single-item keyValue adder.
   */
  @Getter
  @Singular
  @PluginListProperty(
      displayName = "Key-Value Pairs",
      description =
          "<p>List of key-value pairs that are included in the ticket. "
              + "Each of them selects a value provided by the \"Value Providers\" "
              + "and includes it in the ticket under a specified key.</p>"
              + "<p>Example: the Value Providers provide an entry with key \"user-id\" and "
              + "value \"tester\". A key-value pair configuration with ticket key \"username\" "
              + "and value selector \"user-id\" results in a ticket entry with key "
              + "\"username\" and value \"tester\".</p>",
      optional = true)
  private List<TicketKeyValue> keyValues;

  /**
   * Has no Lombok getter and is read through getValidity. The minimum of 1 keeps the resulting
   * Duration positive.
   */
  @LongProperty(
      displayName = "Validity [s]",
      description = "That validity duration of the ticket (in seconds).",
      optional = true,
      defaultValue = 600,
      minValue = 1,
      exampleValues = { 10, 600, 3600 })
  private long validitySeconds;

  /**
   * Holds a charset name, not a Charset. getUrlEncodingScheme converts it on every call, and the
   * configuration validator checks it beforehand.
   */
  @StringProperty(
      displayName = "URL Encoding Scheme",
      description = "Encoding scheme for creating the ticket.",
      optional = true,
      defaultValue = "UTF-8")
  private String urlEncodingScheme;

  /**
   * Must equal the field name urlEncodingScheme, because the validator looks up the property by
   * this string, so rename both together.
   */
  private static final String URL_ENCODING_SCHEME_FIELD = "urlEncodingScheme";

  /**
   * Required and has no default, so a configuration without an encoder is rejected by the plugin
   * annotation rather than by code here.
   */
  @Getter
  @PluginProperty(
      description =
          "<p>The ticket encoder plugin used to encode the ticket to a string.</p>"
              + "<p><b>Attention:</b> Do not use the \"Plain Ticket Encoder\" when storing this value "
              + "in a cookie, as it might contain illegal values for cookies.</p>"
              + "<p>Some ticket encoders do not support ticket expiry, i.e. they do not encode the "
              + "ticket validity into the ticket.</p>",
      optional = false)
  private TicketEncoder ticketEncoder;

  /**
   * Converts on each call; for example, the default of 600 seconds gives a Duration of ten
   * minutes.
   */
  public Duration getValidity() {
    return Duration.ofSeconds(validitySeconds);
  }

  /**
   * Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException for a bad
   * name and IllegalArgumentException for null. assureConfigConstraints checks the name when the
   * configuration is validated.
   */
  public Charset getUrlEncodingScheme() {
    return Charset.forName(urlEncodingScheme);
  }

  @ConfigurationValidator
  static void assureConfigConstraints(
      final PluginConfiguration config,
      final ConfigurationEnvironment env,
      final ConfigurationContext context,
      final Environment validationEnvironment)
      throws ConfigurationException {

    // Only the charset property is checked here, while the numeric ranges are declared on the
    // property annotations.
    CharsetValidator.validateCharsetProperty(URL_ENCODING_SCHEME_FIELD, config, env, context);
  }
}
