/*
 * Turns the configured mapping from SSO ticket values to tag plugin configs into an exposed map
 * from the same ticket values to Tag logic.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.sso.DefaultSsoTicketTagExtractorConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Map;
import java.util.stream.Collectors;

@ModuleForConfig(DefaultSsoTicketTagExtractorConfig.class)
public class DefaultSsoTicketTagExtractorModule extends PrivateModule {

    @Override
    protected void configure() {
        // nothing to configure
    }

    @Provides
    @Exposed
    Map<String, Tag> provideStringTransformationProcessor(final DefaultSsoTicketTagExtractorConfig config,
                                                          final PluginConfigToLogic configToLogic) {
        // Keys are copied unchanged. Each value is converted through PluginConfigToLogic and cast
        // to Tag, so a plugin whose logic is not a Tag fails with ClassCastException when the map
        // is built.
        return config.getTicketValueToTag()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> (Tag) configToLogic.getLogic(entry.getValue())));
    }
}
