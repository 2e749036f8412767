/*
 * Common contract for the token UI element services: each shown implementation is marked as logic
 * for one config type and turns that config into a single GenericTokenUiElement.
 */
package com.taldezo.iam.admin.domain.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.ui.TokenControllerUiElementConfig;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUiElement;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;

@LogicForConfig(TokenControllerUiElementConfig.class)
public interface TokenControllerUiElementService {

    GenericTokenUiElement getElement();

}
