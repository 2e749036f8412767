/*
 * Visits the properties of a plugin configuration and collects the configuration contexts used by
 * every plugin configuration those properties refer to directly. The contexts go into a set passed
 * in at construction. Simple and simple-list properties contribute nothing; plugin, plugin-list
 * and plugin-map properties hand their references to collect. The set is shared and filled in
 * place, so one collector can be run over many properties and across nested configurations.
 */
package com.taldezo.iam.plugin.framework.application.configuration;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PropertyConfigurationVisitor;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;

import java.util.Collection;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Adds the contexts used by the plugin configurations that a property refers to (and by their
 * sub-plugins) to a set of contexts.
 */
@RequiredArgsConstructor
final class ContextCollector implements PropertyConfigurationVisitor {

    private final Set<ConfigurationContext> usedContexts;
    private final ConfigurationEnvironment env;

    @Override
    public void visit(SimplePropertyConfiguration property) {
        // refers to no plugin
    }

    @Override
    public void visit(SimpleListPropertyConfiguration property) {
        // refers to no plugin
    }

    @Override
    public void visit(PluginPropertyConfiguration property) {
        collect(property.getDirectlyReferenced());
    }

    @Override
    public void visit(PluginListPropertyConfiguration property) {
        collect(property.getDirectlyReferenced());
    }

    @Override
    public void visit(PluginMapPropertyConfiguration property) {
        collect(property.getDirectlyReferenced());
    }

    private void collect(Collection<PluginConfiguration> referenced) {
        for (PluginConfiguration pc : referenced) {
            // A DefaultPluginConfiguration fills the shared set itself instead of returning a
            // separate collection.
            if (pc instanceof DefaultPluginConfiguration dpc) {
                dpc.fillUsedConfigurationContexts(usedContexts, env);
            } else if (pc != null) {
                // Other implementations return their contexts for the environment, and these are
                // merged into the set.
                usedContexts.addAll(pc.getUsedConfigurationContexts(env));
            }
        }
    }
}
