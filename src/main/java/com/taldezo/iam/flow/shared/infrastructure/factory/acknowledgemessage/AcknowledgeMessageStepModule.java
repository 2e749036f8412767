/*
 * Builds two optional, exposed bindings from the injected AcknowledgeMessageStepConfig: a message
 * id and a server-message value provider. Each is empty when its config field is null, so
 * consumers must handle absence. configure() binds nothing.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.acknowledgemessage;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig;
import com.taldezo.iam.flow.shared.domain.model.acknowledgemessage.AcknowledgeMessageId;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(AcknowledgeMessageStepConfig.class)
public class AcknowledgeMessageStepModule extends PrivateModule {

    @SuppressWarnings("unused")
    @Provides
    @Exposed
    Optional<AcknowledgeMessageId> provideAcknowledgeMessageId(AcknowledgeMessageStepConfig config) {
        // A null configured id yields Optional.empty() instead of an id wrapping null.
        return Optional.ofNullable(config.getMessageId()).map(AcknowledgeMessageId::messageId);
    }

    @SuppressWarnings("unused")
    @Provides
    @Exposed
    Optional<ValueProvider<String>> provideAcknowledgeMessageId(AcknowledgeMessageStepConfig config,
            PluginConfigToLogic toLogic) {
        // Reuses the method name above, but Guice keys each @Provides by its return type, so this
        // is a separate Optional<ValueProvider<String>> binding.
        return Optional.ofNullable(config.getServerMessage()).map(toLogic::getLogic);
    }

    @Override
    protected void configure() {
    }
}
