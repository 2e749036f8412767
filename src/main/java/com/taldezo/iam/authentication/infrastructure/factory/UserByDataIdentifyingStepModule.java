/*
 * Wires the step that identifies a user from context data. Its configure method binds three
 * service interfaces to their implementations but exposes only IdentityProvidingByUserDataService.
 * The other two services and the UsernameTransformation provider stay inside this private module
 * and can be injected only within it. The exposed settings object carries the context data item
 * definitions and the ignore-case flag.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.identification.UserByDataIdentifyingStepConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.flow.shared.application.configuration.FlowUserNameTransformerConfig;
import com.taldezo.iam.flow.shared.domain.model.item.ContextDataItemDefinitionBase;
import com.taldezo.iam.flow.shared.domain.service.identification.IdentityProvidingByUserDataService;
import com.taldezo.iam.flow.shared.domain.service.identification.IdentityProvidingByUserDataServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.identification.UserDataService;
import com.taldezo.iam.flow.shared.domain.service.identification.UserDataServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.identification.UserIdentificationService;
import com.taldezo.iam.flow.shared.domain.service.identification.UserIdentificationServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;
import java.util.stream.Collectors;

@ModuleForConfig(UserByDataIdentifyingStepConfig.class)
public class UserByDataIdentifyingStepModule extends PrivateModule {

    /**
     * Each item config is turned into its logic object by PluginConfigToLogic and then cast. A
     * config whose logic is not a ContextDataItemDefinitionBase fails when the settings are
     * provisioned. List order follows the config, and an empty item list gives an empty list.
     */
    @Exposed
    @Provides
    IdentityProvidingByUserDataServiceImpl.IdentityProvidingByUserDataServiceSettings provideValidatorsOfContextDataItems(UserByDataIdentifyingStepConfig config, PluginConfigToLogic toLogic) {
        return new IdentityProvidingByUserDataServiceImpl.IdentityProvidingByUserDataServiceSettings(
                config.getContextDataItems().stream()
                        .map(itemConfig -> (ContextDataItemDefinitionBase<?>) toLogic.getLogic(itemConfig))
                        .collect(Collectors.toList()),
                config.isIgnoreCase()
        );
    }

    /**
     * When no transformer config is present, the identity transformation is used. The explicit
     * type witness on the second map lets orElse accept UsernameTransformation.identity() instead
     * of requiring the concrete transformer class.
     */
    @Provides
    UsernameTransformation provideUsernameTransformation(Optional<FlowUserNameTransformerConfig> userNameTransformerConfig) {
        return userNameTransformerConfig
                .map(FlowUserNameTransformerConfig::getUsernameTransformers)
                .<UsernameTransformation>map(UsernameTransformerUsernameTransformation::new)
                .orElse(UsernameTransformation.identity());
    }

    @Override
    protected void configure() {
        bind(IdentityProvidingByUserDataService.class).to(IdentityProvidingByUserDataServiceImpl.class);
        bind(UserIdentificationService.class).to(UserIdentificationServiceImpl.class);
        expose(IdentityProvidingByUserDataService.class);
        bind(UserDataService.class).to(UserDataServiceImpl.class);
    }

}
