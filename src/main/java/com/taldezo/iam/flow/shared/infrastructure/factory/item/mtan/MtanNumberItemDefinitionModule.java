/*
 * Guice private module for an mTAN phone-number item definition. Its bindings form a chain from
 * the config to BasicMtanSettings, then to MtanHandler, then to CommonMtanTokenRepository. The
 * first two bindings stay private, and only the repository and the item settings are exposed. The
 * item settings read the default country code and visible digit count from the same mTAN settings
 * object.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.item.mtan;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanNumberItemDefinitionConfig;
import com.taldezo.iam.flow.shared.domain.model.item.mtan.MtanNumberItemDefinitionSettings;
import com.taldezo.iam.flow.shared.infrastructure.factory.item.ItemDefinitionValidatorFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(MtanNumberItemDefinitionConfig.class)
public final class MtanNumberItemDefinitionModule extends PrivateModule {

    @Provides
    BasicMtanSettings provideBasicMtanSettings(MtanNumberItemDefinitionConfig config) {
        // Not exposed; this binding only feeds provideMtanHandler inside this module.
        return config.getMtanSettings();
    }

    @Provides
    MtanHandler provideMtanHandler(BasicMtanSettings settings) {
        // The handler comes from the configured mTAN settings and is bound privately for the
        // repository below.
        return settings.getMtanHandler();
    }

    @Provides
    @Exposed
    CommonMtanTokenRepository provideCommonMtanTokenRepository(MtanHandler handler) {
        // No scope annotation is present, so Guice runs this method and creates a new repository
        // for each injection.
        return new CommonMtanTokenRepository(handler);
    }

    @Provides
    @Exposed
    MtanNumberItemDefinitionSettings provideSettings(MtanNumberItemDefinitionConfig config, PluginConfigToLogic toLogic) {
        // getVisiblePhoneNumberDigits().getCount() turns the configured digit setting into a plain
        // count. String validators are converted in config order.
        return MtanNumberItemDefinitionSettings.builder()
                .key(config.getKey())
                .required(config.isRequired())
                .defaultCountryCode(config.getMtanSettings().getDefaultCountryCode())
                .maxInputLength(config.getMaximumInputLength())
                .validatorsOnNormalized(ItemDefinitionValidatorFactory.createStringValidatorLogics(config.getValidators(), toLogic))
                .visibleDigits(config.getMtanSettings().getVisiblePhoneNumberDigits().getCount())
                .inputPurpose(config.getInputPurpose())
                .build();
    }

    @Override
    protected void configure() {
        // already declared in #provideBasicMtanSettings, #provideMtanHandler and #provideSettings
    }
}
