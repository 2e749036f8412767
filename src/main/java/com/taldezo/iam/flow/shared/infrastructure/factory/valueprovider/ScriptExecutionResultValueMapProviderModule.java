/*
 * Derives the ScriptNamespace used by a script-execution-result value map provider from its
 * config, and exposes it as the module's sole binding.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.ScriptExecutionResultValueMapProviderConfig;
import com.taldezo.iam.scriptable.domain.model.ScriptNamespace;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(ScriptExecutionResultValueMapProviderConfig.class)
public class ScriptExecutionResultValueMapProviderModule extends PrivateModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        //not needed
    }

    @Provides
    @Exposed
    ScriptNamespace namespace(ScriptExecutionResultValueMapProviderConfig config) {
        // The namespace config goes straight into the ScriptNamespace constructor, and each
        // unscoped injection creates a separate ScriptNamespace.
        return new ScriptNamespace(config.getNamespaceConfig());
    }
}
