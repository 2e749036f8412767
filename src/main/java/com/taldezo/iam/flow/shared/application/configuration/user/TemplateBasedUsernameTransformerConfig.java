/*
 * Plugin configuration for a username transformer that builds the new username by filling a
 * template with values from the configured value map providers, optionally passing them through
 * the configured encoders. The config keeps only the three settings. Each transform call builds a
 * new TemplateBasedUsernameTransformer from them and hands the input username to it. Instances
 * come from the Lombok builder or from the no-arg constructor, which leaves every field null.
 */
package com.taldezo.iam.flow.shared.application.configuration.user;

import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.infrastructure.service.user.TemplateBasedUsernameTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.Singular;

import java.util.List;

@Plugin(
    displayName = "Template-based Username Transformer",
    description = "Adds the ability to render any values provided by the configured value map provider into a template, that will\n"
      + "define the transformed username.")
public final class TemplateBasedUsernameTransformerConfig extends UsernameTransformer {
  /**
   * Required setting: the only plugin property here declared with optional = false.
   */
  @StringProperty(
      description = "<p>Template from which the username is transformed. Placeholders (<code>${value-selector}</code>)\n"
        + "are replaced by the corresponding value selected from the \"Value Providers\". Additionally the input username\n"
        + "(current username in the transformation chain) is always provided as a value and can be referenced by\n"
        + "<code>${input-username}</code>.</p>\n"
        + "<p><b>Note:</b> Placeholders that cannot be resolved, will be replaced with an empty value and the\n"
        + "transformation chain will continue. Depending on the template and the usernames in the user data source,\n"
        + "this might lead to an unintended identification of a user.</p>",
      exampleValues = {
        "${input-username}.${organization}",
        "uid.${input-username}"
      },
      optional = false
  )
  private String template;

  /**
   * Optional, but when present the list must hold at least one provider (minElements = 1).
   */
  @PluginListProperty(
      description = "<p>These plugins provide the map of all values that are available as variables in the template.</p>\n"
        + "<p><b>Note:</b> Providers providing values that are dependent on the user identity can't provide any\n"
        + "values when the username transformation is evaluated. Thus only a few providers (e.g. additional attributes)\n"
        + "can provide values at username transformation time.</p>",
      optional = true,
      minElements = 1
  )
  private List<ValueMapProviderConfig> valueProviders;

  @PluginListProperty(
      description = "Encode the values before they are inserted into the template. The encoders are applied in the configured\n"
        + "order.",
      optional = true,
      minElements = 1
  )
  private List<StringEncoderConfig> valueEncoders;

  @Override
  public UsernameTransformationResult transform(String original) {
    // The transformer is rebuilt on every call, with nothing cached between calls. The fields go
    // in exactly as stored, so an instance made with the no-arg constructor and never filled
    // passes nulls.
    return new TemplateBasedUsernameTransformer(template, valueProviders, valueEncoders).transform(original);
  }

  @Builder
  public TemplateBasedUsernameTransformerConfig(String template, @Singular List<ValueMapProviderConfig> valueProviders, @Singular List<StringEncoderConfig> valueEncoders) {
    this.template = template;
    this.valueProviders = valueProviders;
    this.valueEncoders = valueEncoders;
  }

  /**
   * Do not use, use TemplateBasedUsernameTransformerConfig.builder() instead.
   */
  @SuppressFBWarnings
  public TemplateBasedUsernameTransformerConfig() {}
}
