/*
 * Builds a text message element for the generic token UI whose type and message come straight from
 * the config, with no label, property or permission check involved. Each call to getElement
 * returns a newly built element.
 */
package com.taldezo.iam.admin.domain.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.ui.TextMessageTokenControllerUiElementConfig;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUiElement;
import com.taldezo.iam.admin.domain.model.token.generic.TextMessageGenericTokenUiElement;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;

import jakarta.inject.Inject;

@LogicForConfig(TextMessageTokenControllerUiElementConfig.class)
public final class TextMessageTokenControllerUiElementService implements TokenControllerUiElementService {

    private final TextMessageTokenControllerUiElementConfig config;

    @Inject
    public TextMessageTokenControllerUiElementService(
            final TextMessageTokenControllerUiElementConfig config) {
        this.config = config;
    }

    @Override
    public GenericTokenUiElement getElement() {
        // Only type and message are set, so the element is not tied to any token property.
        return TextMessageGenericTokenUiElement.builder()
                .type(config.getType())
                .message(config.getMessage())
                .build();
    }

}
