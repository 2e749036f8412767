/*
 * Exposes, from LocationInterpretersConfigImpl, a URI selection pattern and a map of named
 * location interpreters. Each interpreter config is converted to logic through
 * PluginConfigToLogic.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.login.application.configuration.location.interpret.LocationInterpretersConfigImpl;
import com.taldezo.iam.login.domain.model.location.interpret.LocationInterpreter;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@ModuleForConfig(LocationInterpretersConfigImpl.class)
public class LocationInterpretersImplModule extends PrivateModule {

    /**
     * Returns the config's pattern object as is.
     */
    @Provides
    @Exposed
    Pattern provideSelectionPattern(LocationInterpretersConfigImpl config) {
        return config.getUriPattern();
    }

    @Provides
    @Exposed
    Map<String, LocationInterpreter> provideLocationInterpreters(LocationInterpretersConfigImpl config, PluginConfigToLogic configToLogic) {
        // Keys come from the config map's key set, so none repeat. Each value is the logic built
        // from that key's interpreter config. An empty config map yields an empty result map.
        return config.getLocationInterpreterConfigs().keySet().stream()
            .collect(Collectors.toMap(key -> key, key -> configToLogic.getLogic(config.getLocationInterpreterConfigs().get(key))));
    }

    @Override
    protected void configure() {
        // no-op
    }
}
