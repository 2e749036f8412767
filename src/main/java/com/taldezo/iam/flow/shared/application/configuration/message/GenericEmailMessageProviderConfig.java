/*
 * Holds the settings of a plugin that renders emails from two localized templates, one for the
 * subject and one for the body. Their variables are filled from an ordered list of value map
 * providers, with an option to HTML-escape the supplied values. The class has no logic of its own.
 * Lombok-generated getters (getSubjectResourceKey, getBodyResourceKey, getValueProviders,
 * isEscapeValuesInHtml) carry the values to whatever reads an EmailMessageProviderConfig. The
 * builder and both constructors are generated too.
 */
package com.taldezo.iam.flow.shared.application.configuration.message;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.EmailMessageProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * A no-arg instance has null keys, a null provider list and escaping false. A builder instance has
 * an empty immutable provider list unless providers are added.
 */
@Plugin(description = "Generic message provider for emails.",
    displayName = "Email Message Provider")
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class GenericEmailMessageProviderConfig implements EmailMessageProviderConfig {

  /**
   * Required. The template may use the same variables as the body, since both are filled from the
   * one provider map.
   */
  @StringProperty(description = "Resource key to select the localized template to generate the subject line."
      + " The localized template can contain variables (e.g. <tt>${town}</tt>).",
      exampleValues = {"authentication.email.otp.subject", "user-self-reg.email.verification.subject"}, optional = false)
  private String subjectResourceKey;

  /**
   * Required. The rule that an OTP email template contains ${TOKEN} is stated only in the
   * description; nothing in this class checks the template text.
   */
  @StringProperty(description = "Resource key to select the localized template to generate the email body."
      + " The localized template can contain variables (e.g. <tt>${town}</tt>)."
      + " If the email is used to send an email OTP, the template must contain the variable ${TOKEN} which will be replaced by the OTP token.",
      exampleValues = {"authentication.email.otp.body", "user-self-reg.email.verification.body-with-otp"}, optional = false)
  private String bodyResourceKey;

  @PluginListProperty(description = "<p>List of value map providers that are used to replace the variables in the localized template."
      + " The values providers are called in the configured order and their values are added to a map."
      + " Later providers can overwrite values from earlier providers."
      + " If no value providers are configured, the localized template should not contain any variables, since all of them would be replaced by"
      + " empty strings.</p>"
      + "<p>If available, the OTP token for the ${TOKEN} variable is automatically added to the map and doesn't have to be configured here.</p>"
      + "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape values originating from untrusted sources"
      + " (such as user input during self-registration). This can be achieved by enabling the property 'Escape Values in HTML'."
      + " <p>If a more fine-grained control is required, use a 'Transforming Value Map Provider' with an 'HTML String Escaper' to transform all"
      + " values of"
      + " the map. (Alternatively, if you want to transform only individual values of a map, use a 'Value Provider Map' with"
      + " 'Transforming String Value Providers'.)</p>",
      optional = true)
  @Singular
  private List<ValueMapProviderConfig> valueProviders;

  /**
   * The annotation default is true, but the field has no builder default. An instance built
   * without calling escapeValuesInHtml therefore holds false, as does one from the no-arg
   * constructor.
   */
  @BooleanProperty(description = "<p>HTML-escape all provided values if this message provider is used in an HTML email.</p>"
      + "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape values originating from untrusted sources"
      + " (such as user input during self-registration). This can be achieved by enabling the property 'Escape Values in HTML'."
      + " <p>If a more fine-grained control is required, use a 'Transforming Value Map Provider' with an 'HTML String Escaper' to transform all"
      + " values of"
      + " the map. (Alternatively, if you want to transform only individual values of a map, use a 'Value Provider Map' with"
      + " 'Transforming String Value Providers'.)</p>",
      displayName = "Escape Values in HTML",
      defaultValue = "true",
      optional = true)
  private boolean escapeValuesInHtml;

}
