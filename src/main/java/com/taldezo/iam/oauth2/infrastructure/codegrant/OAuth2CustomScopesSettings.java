/*
 * Builds the scope settings for the custom-scopes configuration. At construction it turns each
 * configured condition into its logic object once, and it returns that same list on every call.
 */
package com.taldezo.iam.oauth2.infrastructure.codegrant;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.oauth2.api.domain.model.provider.scope.OAuth2ScopeCondition;
import com.taldezo.iam.oauth2.application.configuration.OAuth2CustomScopesSettingsConfig;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2ScopesSettings;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

@LogicForConfig(OAuth2CustomScopesSettingsConfig.class)
public final class OAuth2CustomScopesSettings implements OAuth2ScopesSettings {

    private final List<OAuth2ScopeCondition> conditions;

    @Inject
    public OAuth2CustomScopesSettings(OAuth2CustomScopesSettingsConfig config, PluginConfigToLogic pluginConfigToLogic) {
        // Order follows the configured conditions, and a config with no conditions yields an empty
        // list; the conversion runs once here, not on each scopeConditions call.
        conditions = config.getConditions().stream()
            .<OAuth2ScopeCondition>map(pluginConfigToLogic::getLogic)
            .collect(Collectors.toList());
    }

    @Override
    public List<OAuth2ScopeCondition> scopeConditions() {
        return conditions;
    }
}
