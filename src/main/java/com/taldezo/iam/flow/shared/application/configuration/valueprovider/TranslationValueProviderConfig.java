/*
 * Configuration for a provider that yields a localized string, in three steps. First, placeholders
 * in the resource key are resolved from the map providers' values. Next, the resolved key is
 * looked up in the language that the language provider supplies. Last, the translated text is
 * filled with the same values. Lombok supplies the builder, getters and constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;

@Plugin(description = "Provides a string which is translated to the current display language.", displayName = "Translated String Provider")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class TranslationValueProviderConfig implements StringValueProviderConfig {

    /**
     * With key "salutation.${gender}" and a gender value of "f", the lookup key becomes
     * "salutation.f". A key with no placeholders, such as "general.yes", is used as is.
     */
    @StringProperty(optional = false, description = "<p>Resource key for which the localized strings are defined."
            + " The key may contain variables, which are replaced with the provided values before the "
            + "translation is loaded, e.g. to specify gender-dependent texts, such as salutations.</p>"
            + "<p>The translated string can also contain variables (e.g. <tt>${givenname}</tt>) and"
            + " supports the same formatting options (including date/time formatting) as are available for "
            + "Transaction Approval messages.</p>", exampleValues = {"general.yes", "salutation.${gender}"})
    String resourceKey;

    /**
     * Providers are merged in order into one map, so for a duplicate key the later provider wins.
     * If two providers both supply givenname, the second provider's value is used.
     */
    @Singular
    @PluginListProperty(optional = true, description = "List of value map providers that are used to "
            + "replace the variables in the localized template. The values providers are called in the"
            + " configured order and their values are added to a map. Later providers can overwrite values from "
            + "earlier providers. If no value providers are configured, the localized template should not contain "
            + "any variables, since all of them would be replaced by empty strings.")
    List<ValueMapProviderConfig> valueProviders;

    /**
     * The default names the display-language provider type. Configuring a different string
     * provider here makes the translation use whatever language that provider returns.
     */
    @PluginProperty(optional = true, defaultValue = DisplayLanguageStringProviderConfig.class, description = "Provides the language "
            + "that should be used to translate.")
    StringValueProviderConfig languageProvider;
}
