/*
 * Thin wrapper over PluginConfigToLogic that resolves one item definition config to its editable
 * item definition logic per call, with no caching.
 */
package com.taldezo.iam.flow.ui.infrastructure.service;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.flow.shared.api.domain.model.item.EditableItemDefinition;

import jakarta.inject.Inject;

/**
 * Loads the item definition logic of the data items configured on a user data step.
 */
public class UserDataItemDefinitionLoader {

    private final PluginConfigToLogic toLogic;

    @Inject
    public UserDataItemDefinitionLoader(PluginConfigToLogic toLogic) {
        this.toLogic = toLogic;
    }

    public EditableItemDefinition<?> load(SelfServiceItemDefinitionConfig itemConfig) {
        // The result type is inferred from the return type, so no cast appears here.
        return toLogic.getLogic(itemConfig);
    }
}
