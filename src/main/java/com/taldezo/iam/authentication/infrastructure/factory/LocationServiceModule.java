/*
 * Builds the exposed LocationService from an ordered list of LocationInterpreters. The list can
 * hold a UI language interpreter and the interpreter groups configured for target applications.
 * Either config may be absent; with both absent the service gets an empty list.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.login.api.domain.model.location.interpret.LocationInterpreters;
import com.taldezo.iam.login.application.service.location.LocationService;
import com.taldezo.iam.login.domain.model.location.interpret.LocationInterpreter;
import com.taldezo.iam.login.domain.model.location.interpret.LocationInterpretersImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public class LocationServiceModule extends PrivateModule {

    @Provides
    @Exposed
    LocationService provideLocationService(Optional<TargetApplicationsConfig> flowAuthenticationConfig, Optional<AuthenticationUiConfig> uiConfig, PluginConfigToLogic configToLogic) {
        // Order matters for the list: the UI language interpreter, when present, is added before
        // all configured groups.
        List<LocationInterpreters> interpreters = new ArrayList<>();
        createInterpreterForSpa(uiConfig, configToLogic).ifPresent(interpreters::add);
        // An absent TargetApplicationsConfig streams nothing. Each configured entry is converted
        // to logic and cast, so a logic object of another type fails here with ClassCastException.
        flowAuthenticationConfig.stream()
            .flatMap(config -> config.getLocationInterpreters().stream())
            .map(configToLogic::getLogic)
            .map(LocationInterpreters.class::cast)
            .forEach(interpreters::add);
        return new LocationService(interpreters);
    }

    /**
     * Yields a group whose pattern ".*" matches every input and whose single interpreter is keyed
     * "IAM_UI_LANGUAGE". It is empty when there is no UI config or no language extractor in it.
     */
    private static Optional<LocationInterpreters> createInterpreterForSpa(Optional<AuthenticationUiConfig> uiConfig, PluginConfigToLogic toLogic) {
        return uiConfig
            .flatMap(AuthenticationUiConfig::getLanguageExtractor)
            .map(config -> new LocationInterpretersImpl(Pattern.compile(".*"), Map.of("IAM_UI_LANGUAGE", (LocationInterpreter) toLogic.getLogic(config))));
    }

    @Override
    protected void configure() {
        // no-op
    }
}
