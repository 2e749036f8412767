/*
 * Builds a boolean input element for the generic token UI from a configured label, property and
 * read-only flag. The config supplies fixed values. The access controller is obtained from its
 * provider on each getElement call, so the permission check uses the administrator current at that
 * call.
 */
package com.taldezo.iam.admin.domain.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.ui.BooleanInputTokenControllerUiElementConfig;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.token.generic.BooleanInputGenericTokenUiElement;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUiElement;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(BooleanInputTokenControllerUiElementConfig.class)
public final class BooleanInputTokenControllerUiElementService implements TokenControllerUiElementService {

    private final BooleanInputTokenControllerUiElementConfig config;
    private final Provider<AdminappAccessController> accessController;

    @Inject
    public BooleanInputTokenControllerUiElementService(
            final BooleanInputTokenControllerUiElementConfig config,
            final Provider<AdminappAccessController> accessController) {
        this.config = config;
        this.accessController = accessController;
    }

    @Override
    public GenericTokenUiElement getElement() {
        // The element is read-only when the config says so or the current administrator lacks the
        // editToken action. For example, config false with permission denied gives true, and a
        // config of true skips the permission lookup entirely.
        return BooleanInputGenericTokenUiElement.builder()
                .label(config.getLabel())
                .property(config.getProperty())
                .readOnly(config.isReadOnly() || !accessController.get().isActionAllowed(Actions.editToken))
                .build();
    }

}
