/*
 * Translation filter that accepts everything: every plugin configuration and every property
 * passes, whatever its environment or context.
 */
package com.taldezo.iam.plugin.framework.application.service;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.PropertyIdentifier;

public class IncludeAllFilter implements TranslationFilter {

    @Override
    public boolean includePluginConfiguration(PluginConfiguration configuration) {
        return true;
    }

    @Override
    public boolean includePropertyFilter(PluginConfiguration configuration, PropertyIdentifier identifier) {
        return true;
    }
}
