/*
 * Finds the configurations in a pool that refer directly to one given configuration through any
 * property in any environment they use locally. Such a referrer is a compositional parent of that
 * configuration. Both methods walk the same nested path: pool entry, then environment, then
 * property, then directly referenced configuration. hasCompositionalParents stops at the first
 * match, while getAllCompositionalParents collects every matching pool entry.
 */
package com.taldezo.iam.plugin.framework.misc.dictionary;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.google.common.collect.Sets;

import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

@Builder
public final class CompositionalParents {

    /**
     * Lombok's NonNull on these fields makes the generated constructor, and so build(), throw a
     * NullPointerException when either value is null.
     */
    @NonNull
    private final Set<MutablePluginConfiguration> pool;

    @NonNull
    private final PluginConfiguration pluginConfiguration;

    public boolean hasCompositionalParents() {
        for (PluginConfiguration parentCandidate : pool) {
            // skip myself
            if (parentCandidate == pluginConfiguration) {
                continue;
            }
            // Only locally used environments are searched, and a candidate with none of them can
            // never match.
            for (ConfigurationEnvironment env : parentCandidate.getLocallyUsedConfigurationEnvironments()) {

                for (PropertyConfiguration propertyConfiguration : parentCandidate.getEnvironmentSpecificProperties(env).getAllProperties()) {
                    for (PluginConfiguration configuration : propertyConfiguration.getDirectlyReferenced()) {
                        if (pluginConfiguration == configuration) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    public Set<PluginConfiguration> getAllCompositionalParents() {
        // The set holds a parent once even when several of its properties or environments
        // reference the configuration, and an empty pool yields an empty set.
        Set<PluginConfiguration> compositionalParents = Sets.newHashSet();
        for (PluginConfiguration parentCandidate : pool) {
            // skip myself
            if (parentCandidate == pluginConfiguration) {
                continue;
            }
            for (ConfigurationEnvironment env : parentCandidate.getLocallyUsedConfigurationEnvironments()) {

                for (PropertyConfiguration propertyConfiguration : parentCandidate.getEnvironmentSpecificProperties(env).getAllProperties()) {
                    for (PluginConfiguration configuration : propertyConfiguration.getDirectlyReferenced()) {
                        if (pluginConfiguration == configuration) {
                            compositionalParents.add(parentCandidate);
                        }
                    }
                }
            }
        }

        return compositionalParents;
    }
}
