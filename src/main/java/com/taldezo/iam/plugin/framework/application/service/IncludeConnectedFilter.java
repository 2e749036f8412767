/*
 * Limits a translation to plugin configurations reachable from selected roots and to properties
 * relevant to selected environments. The walk starts from roots whose display names are in
 * connectedTreeRootIds. It follows parent links and each selected environment's properties, and
 * its result is cached after the first use. Property inclusion needs no walk: it checks the
 * property's own environment and, for common-environment properties, whether every selected
 * environment defines it locally.
 */
package com.taldezo.iam.plugin.framework.application.service;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.PropertyIdentifier;
import com.taldezo.iam.plugin.framework.misc.config.CombiningWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationEnvironmentPropertiesWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ParentWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.SubtreeWalker;
import com.google.common.collect.Sets;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(builderClassName = "IncludeConnectedFilterBuilder", builderMethodName = "with", access = AccessLevel.PUBLIC)
public class IncludeConnectedFilter implements TranslationFilter {

    @Singular
    private final Set<ConfigurationEnvironment> environments;

    private final Collection<MutablePluginConfiguration> configTreeRoots;

    private final Collection<String> connectedTreeRootIds;

    /**
     * Null until includePluginConfiguration first runs. Once set, the roots and id collections are
     * not read again by this class.
     */
    private Set<PluginConfiguration> reachablePluginConfigurations;


    @Override
    public boolean includePluginConfiguration(PluginConfiguration configuration) {

        return getReachablePluginConfigurations().contains(configuration);
    }

    // Computed lazily on first use and cached afterwards
    private Collection<PluginConfiguration> getReachablePluginConfigurations() {

        if (null == reachablePluginConfigurations) {
            // Combines a ParentWalkerScope with one ConfigurationEnvironmentPropertiesWalkerScope
            // per selected environment. With no environments, only the parent scope applies.
            final CombiningWalkerScope.CombiningWalkerScopeBuilder scopeBuilder =
                    CombiningWalkerScope.with().scope(new ParentWalkerScope());
            environments
                    .stream()
                    .map(ConfigurationEnvironmentPropertiesWalkerScope::new)
                    .forEach(scopeBuilder::scope);

            final SubtreeWalker subtreeWalker = new SubtreeWalker(getConnectedConfigTreeRoots(), scopeBuilder.combine());

            // Copies everything the walker yields into a hash set, so the walk runs once and
            // membership checks use equals and hashCode.
            reachablePluginConfigurations = Sets.newHashSet(subtreeWalker);
        }

        return reachablePluginConfigurations;
    }

    private Collection<PluginConfiguration> getConnectedConfigTreeRoots() {

        // Roots whose display name is not listed, and ids that match no root, are silently
        // ignored.
        return configTreeRoots
                .stream()
                .filter(pluginConfiguration -> connectedTreeRootIds
                        .contains(pluginConfiguration.getPluginDisplayName()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean includePropertyFilter(PluginConfiguration configuration, PropertyIdentifier identifier) {

        // Example with environments {A, B}: a property in A is kept, and a property in a third
        // environment C is dropped. A common one is kept unless both A and B define it locally in
        // its context. With an empty environment set, the loop below returns true, so common
        // properties are dropped too and no property passes.
        if (environments.contains(identifier.getEnvironment())) {
            return true;
        }

        return identifier.getEnvironment().isCommonEnvironment() &&
                ! isPropertyDefinedInAllEnvironments(configuration, identifier);
    }

    private boolean isPropertyDefinedInAllEnvironments(
            PluginConfiguration configuration, PropertyIdentifier location) {

        for (ConfigurationEnvironment environment : environments) {
            if (!configuration.isPropertyDefinedLocallyInEnvironmentAndContext(
                    location.getName(),
                    environment,
                    location.getContext())) {
                return false;
            }
        }

        return true;
    }
}
