/*
 * Defines the admin application's language settings as a plugin configuration. The annotations on
 * each field declare its description, defaults and UI group, with "Basic Settings" shown first and
 * open. The annotations also mark which properties are optional and constrain the language list.
 * Two configuration validators delegate to LanguageSettingsValidator, one checking the default
 * language and one checking locales for the validation environment. The getters expose the values
 * as stored.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.common.application.configuration.language.LanguageSettingsValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description = "Configures the language settings of the Adminapp.")
@Groups(groupSequence = { "Basic Settings", "Advanced Settings" }, openGroups = "Basic Settings")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdminappLanguageSettings {

    // Optional, and by default de, fr and en. If set, the list must hold at least one entry and no
    // duplicates, and its values are compared without regard to case.
    @StringListProperty(description = "A list of values that are accepted as language parameter values. Corresponding "
            + "Locales must be available. If the requested language is not in the list, the default language is used. "
            + "The values in the list are <b>not</b> case-sensitive.", optional = true, exampleElements = { "de", "fr",
                    "en" }, minElements = 1, defaultValue = { "de", "fr", "en" }, unique = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<String> validLanguages;

    // Optional with default "de". The suggested values match the default list of valid languages.
    @StringProperty(description = "The default language code used when no (or no valid) information about the current "
            + "language is present. A corresponding Locale must be available.", optional = true, defaultValue = "de",
            suggestedValues = { "de", "fr", "en" })
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String defaultLanguage;

    // Only the prefix is stored here. The language suffix and ".properties" are appended to it
    // when the resource files are resolved.
    @StringProperty(description = "Language dependent string resources for server-side translation (e.g. for emails "
            + "and SMS) are located in property files. This setting configures the prefix of these property files. "
            + "<p><b>Example:</b> If the value of this property is <i>strings</i>, the language dependent files must "
            + "be \"<i>strings</i>_de.properties\", \"<i>strings</i>_en.properties\" and so on and the default file "
            + "must be \"<i>strings</i>.properties\".</p>", optional = true, defaultValue = "strings")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String resourcesFilePrefix;

    // Delegates to LanguageSettingsValidator with the plugin configuration, environment and
    // context. The validation environment parameter is not passed on.
    @ConfigurationValidator
    static void checkLanguageValid(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws PropertyConfigurationException {
        LanguageSettingsValidator.checkLanguageValid(pc, env, context);
    }

    // Unlike checkLanguageValid, this check also receives the validation environment, so locale
    // availability is judged for that environment.
    @ConfigurationValidator
    static void checkLocales(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws PropertyConfigurationException {
        LanguageSettingsValidator.checkLocales(pc, env, context, validationEnvironment);
    }

    // Returns the stored list itself rather than a copy.
    public List<String> getValidLanguages() {
        return validLanguages;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getResourcesFilePrefix() {
        return resourcesFilePrefix;
    }
}
