/*
 * Builds a string value element for the generic token UI, carrying the configured label, property
 * and hide-if-empty flag. Unlike the input elements, it takes no access controller and sets no
 * read-only or required state, so its output depends on the config alone.
 */
package com.taldezo.iam.admin.domain.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.ui.StringValueTokenControllerUiElementConfig;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUiElement;
import com.taldezo.iam.admin.domain.model.token.generic.StringValueGenericTokenUiElement;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;

import jakarta.inject.Inject;

@LogicForConfig(StringValueTokenControllerUiElementConfig.class)
public final class StringValueTokenControllerUiElementService implements TokenControllerUiElementService {

    private final StringValueTokenControllerUiElementConfig config;

    @Inject
    public StringValueTokenControllerUiElementService(
            final StringValueTokenControllerUiElementConfig config) {
        this.config = config;
    }

    @Override
    public GenericTokenUiElement getElement() {
        // Each call builds a new element from the same config.
        return StringValueGenericTokenUiElement.builder()
                .label(config.getLabel())
                .property(config.getProperty())
                .hideIfEmpty(config.isHideIfEmpty())
                .build();
    }

}
