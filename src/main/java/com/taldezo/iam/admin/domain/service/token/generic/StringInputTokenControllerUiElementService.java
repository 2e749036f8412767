/*
 * Builds a string input element for the generic token UI from its config: label, property,
 * optional placeholder, the required and hide-if-empty flags, and the configured validation passed
 * through unchanged. Whether the field can be edited depends on both the config and the current
 * administrator's editToken permission, resolved through a provider at each getElement call.
 */
package com.taldezo.iam.admin.domain.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.ui.StringInputTokenControllerUiElementConfig;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUiElement;
import com.taldezo.iam.admin.domain.model.token.generic.StringInputGenericTokenUiElement;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(StringInputTokenControllerUiElementConfig.class)
public final class StringInputTokenControllerUiElementService implements TokenControllerUiElementService {

    private final StringInputTokenControllerUiElementConfig config;
    private final Provider<AdminappAccessController> accessController;

    @Inject
    public StringInputTokenControllerUiElementService(
            final StringInputTokenControllerUiElementConfig config,
            final Provider<AdminappAccessController> accessController) {
        this.config = config;
        this.accessController = accessController;
    }

    @Override
    public GenericTokenUiElement getElement() {
        // A missing placeholder is stored as null. Read-only becomes true when the config says so
        // or the permission is denied, and the permission is only checked when the config flag is
        // false.
        return StringInputGenericTokenUiElement.builder()
                .label(config.getLabel())
                .property(config.getProperty())
                .placeholder(config.getPlaceholder().orElse(null))
                .readOnly(config.isReadOnly() || !accessController.get().isActionAllowed(Actions.editToken))
                .required(config.isRequired())
                .hideIfEmpty(config.isHideIfEmpty())
                .validation(config.getValidation())
                .build();
    }

}
