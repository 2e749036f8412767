/*
 * Turns a generic token controller UI configuration into the GenericTokenUi it describes. getUiFor
 * asks the PluginConfigToLogic provider for the logic object bound to that config, then asks the
 * resulting GenericTokenControllerUiService for its UI.
 */
package com.taldezo.iam.admin.infrastructure.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.ui.GenericTokenControllerUiConfig;
import com.taldezo.iam.admin.application.service.token.generic.GenericTokenControllerUiService;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUi;
import com.taldezo.iam.admin.domain.service.token.generic.GenericTokenUiFactory;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class GenericTokenUiFactoryImpl implements GenericTokenUiFactory {

    private final Provider<PluginConfigToLogic> toLogic;

    @Inject
    public GenericTokenUiFactoryImpl(Provider<PluginConfigToLogic> toLogic) {
        this.toLogic = toLogic;
    }

    @Override
    public GenericTokenUi getUiFor(GenericTokenControllerUiConfig tokenControllerUi) {
        // The provider is resolved on each call rather than in the constructor, so each lookup
        // uses the PluginConfigToLogic the injector supplies at that moment.
        GenericTokenControllerUiService tokenControllerUiService =
                toLogic.get().getLogic(tokenControllerUi);
        return tokenControllerUiService.getGenericTokenUi();
    }
}
