/*
 * Holds a required plugin setting that maps exact string values to tag configurations and exposes
 * it through TagMappingConfig, with Lombok generating the getter, builder and both constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.tag;

import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.tag.TagMappingConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Configures how to map a collection of string values to tags.
 */
@Plugin(displayName = "Static Values To Tags",
        description = "Configures how to map a collection of string values to tags.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class StaticTagMappingConfig implements TagMappingConfig {

    /**
     * Needs at least one entry, and keys match case-sensitively, so "Admin" and "admin" are
     * different keys and a value with no key yields no tag instead of an error.
     */
    @PluginMapProperty(optional = false,
            description = "<p>Mapping from static values to flow tags.</p>" +
                    "<p>For each string value matching a key in this mapping, the corresponding tag will be added. " +
                    "Unknown values (i.e. not matching a key in this map) will be ignored.</p>" +
                    "<p>Note that the string matching is case-sensitive and the value must match exactly for " +
                    "the corresponding tag to be created.</p>",
            minElements = 1)
    private Map<String, TagConfig> valueToTagMappings;

}
