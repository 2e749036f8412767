/*
 * Supplies the message settings of the Cronto login step. These are a resource key for the login
 * text, keys for the push title and subject, value map providers for template variables, a flag to
 * drop blank lines and a Cronto handler. It implements GenericCrontoMessageProviderConfigSpec:
 * Lombok getters provide the field accessors, and getMessageResourceKey is written out to map the
 * differently named field. The license restriction ties the plugin to the Cronto module.
 */
package com.taldezo.iam.flow.shared.application.configuration.message;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * The default message provider of the Cronto login step. Unlike
 * {@link GenericCrontoMessageProviderConfig}, every property has a default, so the step can create
 * it without any configuration; the Cronto handler is the global one.
 */
@Plugin(description = "Default provider for Cronto login messages.",
    displayName = "Default Cronto Login Message Provider")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class DefaultCrontoLoginMessageProviderConfig implements GenericCrontoMessageProviderConfigSpec {

  /**
   * The Lombok getter is suppressed so the key is exposed only under the interface name
   * getMessageResourceKey rather than through a second accessor for the same value.
   */
  @StringProperty(description = "Resource key to select the localized template to display the login data."
      + " The localized template can contain variables (e.g. <tt>${login-id}</tt>).",
      exampleValues = "cronto.login.message", optional = true, defaultValue = "cronto.login.message")
  @Getter(AccessLevel.NONE)
  private String resourceKey;

  /**
   * The default applies only through plugin configuration; the builder and the no-arg constructor
   * leave this null.
   */
  @StringProperty(description = "Resource key to select the localized template to display the push title.",
      exampleValues = "cronto.push.login.title", optional = true, defaultValue = "cronto.push.login.title")
  private String pushTitleResourceKey;

  /**
   * This follows the same default rule as pushTitleResourceKey.
   */
  @StringProperty(description = "Resource key to select the localized template to display the push subject.",
      exampleValues = "cronto.push.login.subject", optional = true, defaultValue = "cronto.push.login.subject")
  private String pushSubjectResourceKey;

  @PluginListProperty(description = "List of value map providers that are used to replace the variables in the localized template."
      + " If available, the \"Login ID\" is provided under the key \"login-id\".",
      optional = true)
  @Singular
  private List<ValueMapProviderConfig> valueProviders;

  /**
   * A line is judged empty only after its variables are replaced, so a line whose variable
   * resolves to blank is dropped when this is enabled.
   */
  @BooleanProperty(description = "If enabled, lines with an empty or blank \"value\" part after variable replacing are omitted "
      + "from the message.",
      defaultValue = "false", optional = true)
  private boolean omitEmptyValueLines;

  /**
   * globalPluginReference binds this property to the plugin named globalCrontoSettings. Instances
   * from the builder or the no-arg constructor hold null unless a handler is set.
   */
  @PluginProperty(description = "Cronto Handler to determine if a message is small enough to be encoded as a cryptogram.",
      globalPluginReference = "globalCrontoSettings", optional = true)
  private CrontoHandler crontoHandler;

  @Override
  public String getMessageResourceKey() {
    // This returns the raw field, so it is null for an instance built without a key; the
    // annotation default does not reach it.
    return resourceKey;
  }
}
