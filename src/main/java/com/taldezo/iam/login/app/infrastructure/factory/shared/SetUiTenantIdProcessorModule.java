/*
 * Turns the UI tenant id rule configurations in the Loginapp UI settings into rule logic objects
 * and exposes them as a list. The @ModuleForConfig annotation ties this module to
 * SetUiTenantIdProcessorConfig.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.application.configuration.uitenantid.SetUiTenantIdProcessorConfig;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantIdRule;
import com.taldezo.iam.login.rest.application.configuration.ui.LoginappUiConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

@ModuleForConfig(SetUiTenantIdProcessorConfig.class)
public final class SetUiTenantIdProcessorModule extends PrivateModule {

    @Provides
    @Exposed
    List<UiTenantIdRule> provideUiTenantIdRules(Optional<LoginappUiConfig> loginappUiSettings, PluginConfigToLogic configToLogic) {
        // An absent UI config gives an empty list. Otherwise each rule config is converted by
        // PluginConfigToLogic, in configuration order. Stream.toList() returns an unmodifiable
        // list, so consumers cannot add rules to it.
        return loginappUiSettings.map(LoginappUiConfig::getUiTenantIdRules)
                .stream()
                .flatMap(Collection::stream)
                .map(configToLogic::<UiTenantIdRule>getLogic)
                .toList();
    }

    @Override
    protected void configure() {

    }

}
