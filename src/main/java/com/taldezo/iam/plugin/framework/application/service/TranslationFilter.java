/*
 * Tells translation which plugin configurations, and which of their properties for each name,
 * environment and context, are included.
 */
package com.taldezo.iam.plugin.framework.application.service;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.PropertyIdentifier;

public interface TranslationFilter {

  boolean includePluginConfiguration(PluginConfiguration config);

  boolean includePropertyFilter(PluginConfiguration pluginConfig, PropertyIdentifier identifier);
}
