/*
 * Builds a date/time input element for the generic token UI, copying label, property, placeholder
 * and the date-only, hide-if-empty and required flags from its config. Whether the field can be
 * edited combines the config flag with the current administrator's editToken permission, which is
 * looked up through a provider on every getElement call rather than at construction.
 */
package com.taldezo.iam.admin.domain.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.ui.DateInputTokenControllerUiElementConfig;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.token.generic.DateTimeInputGenericTokenUiElement;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUiElement;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(DateInputTokenControllerUiElementConfig.class)
public final class DateInputTokenControllerUiElementService implements TokenControllerUiElementService {

    private final DateInputTokenControllerUiElementConfig config;
    private final Provider<AdminappAccessController> accessController;

    @Inject
    public DateInputTokenControllerUiElementService(
            final DateInputTokenControllerUiElementConfig config,
            final Provider<AdminappAccessController> accessController) {
        this.config = config;
        this.accessController = accessController;
    }

    @Override
    public GenericTokenUiElement getElement() {
        // An absent placeholder becomes null on the element. Read-only is true if the config marks
        // it so or editToken is not allowed, and the permission check is skipped when the config
        // already forces read-only.
        return DateTimeInputGenericTokenUiElement.builder()
                .label(config.getLabel())
                .property(config.getProperty())
                .placeholder(config.getPlaceholder().orElse(null))
                .readOnly(config.isReadOnly() || !accessController.get().isActionAllowed(Actions.editToken))
                .dateOnly(config.isDateOnly())
                .hideIfEmpty(config.isHideIfEmpty())
                .required(config.isRequired())
                .build();
    }

}
