/*
 * Turns the configuration of a non-interactive context-data step into runtime objects through
 * Guice. The exposed provider walks the configured user data items in order. It turns each item
 * into a definition that pairs a context data name with a value provider built by the plugin logic
 * factory, and wraps the list in a NonInteractiveUserDataItems. The module also binds and exposes
 * the context data change event factory.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.event.ContextDataChangeEventFactory;
import com.taldezo.iam.common.domain.model.event.ContextDataChangeEventFactoryImpl;
import com.taldezo.iam.flow.shared.application.configuration.step.user.data.NonInteractiveSetContextDataStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.user.data.NonInteractiveUserDataItemDefinition;
import com.taldezo.iam.flow.shared.application.configuration.step.user.data.NonInteractiveUserDataItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.user.data.NonInteractiveUserDataItemDefinitionImpl;
import com.taldezo.iam.flow.shared.application.configuration.step.user.data.NonInteractiveUserDataItems;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Guice module for setting up the dependency injection for the {@link NonInteractiveSetContextDataStepConfig}.
 */
@ModuleForConfig(NonInteractiveSetContextDataStepConfig.class)
public final class NonInteractiveSetContextDataStepModule extends PrivateModule {

    /**
     * No scope annotation is given, so Guice reruns this method on each injection of
     * NonInteractiveUserDataItems, and every value provider is built again each time.
     */
    @Provides
    @Exposed
    NonInteractiveUserDataItems provideUserDataItems(NonInteractiveSetContextDataStepConfig stepConfig,
                                                     PluginConfigToLogic logicFactory) {

        // Collectors.toList keeps the configured order, so the definitions line up with the config
        // entries, and an empty item list yields an empty definitions list.
        List<NonInteractiveUserDataItemDefinition> definitions = stepConfig.getUserDataItems().stream()
                .map(config -> createDefinition(config, logicFactory))
                .collect(Collectors.toList());

        return NonInteractiveUserDataItems.builder()
                .definitions(definitions)
                .build();
    }

    /**
     * Creates a {@link NonInteractiveUserDataItemDefinition} from the given config.
     *
     * @param dataItemDefinitionConfig the configuration for the user data item definition
     * @param logicFactory the configuration to logic factory
     * @return the created non-interactive user data item definition
     */
    private NonInteractiveUserDataItemDefinition createDefinition(NonInteractiveUserDataItemDefinitionConfig dataItemDefinitionConfig,
                                                                  PluginConfigToLogic logicFactory) {
        // The cast to ValueProvider throws a ClassCastException when the provider runs if the
        // value provider config resolves to logic of another type.
        return NonInteractiveUserDataItemDefinitionImpl.builder()
                .contextDataName(dataItemDefinitionConfig.getContextDataName())
                .valueProvider((ValueProvider) logicFactory.getLogic(dataItemDefinitionConfig.getValueProviderConfig())
                )
                .build();
    }

    @Override
    protected void configure() {
        // The event factory is exposed so that code outside this private module can inject it,
        // because without expose the binding would stay private.
        bind(ContextDataChangeEventFactory.class).to(ContextDataChangeEventFactoryImpl.class);
        expose(ContextDataChangeEventFactory.class);
    }
}
