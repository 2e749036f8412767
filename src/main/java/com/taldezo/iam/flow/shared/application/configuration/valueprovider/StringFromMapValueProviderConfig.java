/*
 * Configuration for a string value provider that looks up one key across a list of value map
 * providers, and both of its properties are required. When several maps hold the key, the later
 * entry in the list wins, and a missing key yields null. Lombok's getters, builder and
 * constructors expose the two fields.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Provides a string and each time it retrieves the string from one of the given ValueMapProviders.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Defines a string value to be provided from a Value Map Provider and a key. If the key is not present, an empty value (null) is returned.\n" +
      "<p>If the provided value is not a string object, then the value map provider will attempt to convert it to a string.</p>",
      displayName = "String From Map Value Provider")
public final class StringFromMapValueProviderConfig implements StringValueProviderConfig {

   @Singular
   @PluginListProperty(description = "Value maps from which the string to be provided is selected. If a key occurs in more than one value map, the providers further down in " +
         "the list take precedence.", optional = false)
   private List<ValueMapProviderConfig> valueMaps;

   /**
    * The key is matched with case, so "PASSWORD" and "password" select different entries.
    */
   @StringProperty(optional = false, description = "Case-sensitive key to select the string in the value map.", exampleValues = {"identifying_attribute", "PASSWORD"})
   private String key;

}
