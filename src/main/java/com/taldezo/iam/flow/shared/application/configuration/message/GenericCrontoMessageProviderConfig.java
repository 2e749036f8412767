/*
 * Holds the settings of a plugin that builds Cronto messages from a localized template: the
 * template key, push title and subject keys, the ordered value map providers that fill template
 * variables, a flag for dropping lines whose value ends up blank, and the Cronto handler that
 * checks whether a message fits. Lombok generates the getters, a builder and both constructors.
 * Those getters satisfy GenericCrontoMessageProviderConfigSpec, except for the template key, which
 * is exposed only through getMessageResourceKey.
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
 * The no-argument constructor leaves every field at its Java default (null or false), since none
 * are final; the builder sets only what is passed to it.
 */
@Plugin(description = "Generic provider for Cronto messages.",
    displayName = "Cronto Message Provider")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class GenericCrontoMessageProviderConfig implements GenericCrontoMessageProviderConfigSpec {

  /**
   * Required. The class-level getter is switched off for this field, so the key is reachable only
   * under the interface name getMessageResourceKey.
   */
  @StringProperty(description = "Resource key to select the localized template to display the data."
      + " The localized template can contain variables (e.g. <tt>${town}</tt>) and the same formatting options (including shrinking of values to fit to"
      + " limited size) as are available for Transaction Approval messages.",
      exampleValues = {"self-service.user-data-edit.approval.cronto",
        "password-reset.factors.cronto.message"}, optional = false)
  @Getter(AccessLevel.NONE)
  private String resourceKey;

  /**
   * Optional. The annotation names a default key, but an instance made by the builder or no-arg
   * constructor holds null here unless it is set.
   */
  @StringProperty(description = "Resource key to select the localized template to display the push title. The localized template "
      + "can"
      + " contain variables (e.g. <tt>${username}</tt>).",
      exampleValues = "cronto.push.login.title", optional = true, defaultValue = "cronto.push.login.title")
  private String pushTitleResourceKey;

  /**
   * Optional, with a default like the push title's; it likewise stays null on builder or no-arg
   * instances unless set.
   */
  @StringProperty(description = "Resource key to select the localized template to display the push subject. The localized template "
      + "can"
      + " contain variables (e.g. <tt>${username}</tt>).",
      exampleValues = "cronto.push.login.subject", optional = true, defaultValue = "cronto.push.login.subject")
  private String pushSubjectResourceKey;

  @PluginListProperty(description = "List of value map providers that are used to replace the variables in the localized template."
      + " The values providers are called in the configured order and their values are added to a map. Later providers can overwrite values from"
      + " earlier providers. If no value providers are configured, the localized template should not contain any variables, since all of them "
      + "would"
      + " be replaced by empty strings."
      + " If available, the \"Login ID\" is provided under the key \" login-id\".",
      optional = true)
  @Singular
  private List<ValueMapProviderConfig> valueProviders;

  /**
   * The annotation default false matches the Java default, so builder, no-arg and
   * plugin-configured instances agree when it is unset.
   */
  @BooleanProperty(description = "If enabled, lines with an empty or blank \"value\" part (right-hand side) after variable replacing are omitted "
      + "from the message. Example: if the message contains a line <tt>Town=${town}</tt> and the \"town\" variable is empty, then the whole "
      + "line will be omitted.",
      defaultValue = "false", optional = true)
  private boolean omitEmptyValueLines;

  /**
   * Required, and linked to the global plugin reference named in the annotation. Its size check
   * drives the shrinking of a growable message until the message fits.
   */
  @PluginProperty(description = "Cronto Handler to determine if a message is small enough to be encoded as a cryptogram. This is used for"
      + " \"shrinking\" the growable message until it fits into a cryptogram. If it cannot be shrunk enough, an exception is thrown.",
      globalPluginReference = "globalCrontoSettings", optional = false)
  private CrontoHandler crontoHandler;

  /**
   * Fulfils the spec's accessor by returning the resource key unchanged, which is null on a no-arg
   * instance.
   */
  @Override
  public String getMessageResourceKey() {
    return resourceKey;
  }
}
