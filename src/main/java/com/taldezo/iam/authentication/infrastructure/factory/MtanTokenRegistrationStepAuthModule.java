/*
 * Private Guice module for the mTAN token registration step, built on the common data-edit step
 * configuration. It exposes the number and label item logic picked from the configured user data
 * items. It also exposes a change-service list holding only the injected MtanTokenChangeService
 * and the fixed next-action set MTAN_TOKEN_REGISTRATION_ACTIONS. It declares no bindings in
 * configure.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanLabelItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanNumberItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonDataEditStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.mtan.MtanTokenRegistrationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.item.mtan.MtanNumberItems;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanTokenChangeService;
import com.taldezo.iam.flow.shared.domain.service.user.EditableItemChangeServiceList;
import com.taldezo.iam.flow.shared.domain.service.user.EditableItemChangeServiceListImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(MtanTokenRegistrationStepConfig.class)
public final class MtanTokenRegistrationStepAuthModule extends PrivateModule {

    @Provides
    @Exposed
    MtanNumberItems provideMtanNumberItems(MtanTokenRegistrationStepConfig config, PluginConfigToLogic toLogic) {
        // Each item is the first config of its type among the user data items, resolved to logic.
        // With no such config the item is an empty Optional, and later configs of the same type
        // are ignored. For example, items [label A, number B, number C] give numberItem B and
        // labelItem A.
        return MtanNumberItems.builder()
                .numberItem(config.getUserDataItems().stream()
                        .filter(MtanNumberItemDefinitionConfig.class::isInstance)
                        .findFirst()
                        .map(toLogic::getLogic))
                .labelItem(config.getUserDataItems().stream()
                        .filter(MtanLabelItemDefinitionConfig.class::isInstance)
                        .findFirst()
                        .map(toLogic::getLogic))
                .build();
    }

    @Provides
    @Exposed
    EditableItemChangeServiceList provideEditableItemChangeServiceList(MtanTokenChangeService mtanChangeService) {
        // The list contains exactly one service, so edits in this step go only through
        // MtanTokenChangeService.
        return EditableItemChangeServiceListImpl.builder()
                .service(mtanChangeService)
                .build();
    }

    @Provides
    @Exposed
    CommonDataEditStepConfig.NextDataEditActions provideNextDataEditActions() {
        // Ignores the step config and always returns the constant action set defined on
        // MtanTokenRegistrationStepConfig.
        return MtanTokenRegistrationStepConfig.MTAN_TOKEN_REGISTRATION_ACTIONS;
    }

    @Override
    protected void configure() {
        // nothing to do here...
    }

}
