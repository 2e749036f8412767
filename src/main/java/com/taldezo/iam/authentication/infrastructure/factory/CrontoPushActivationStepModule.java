/*
 * Exposes what a Cronto push activation step needs: the configured Cronto handler, its push
 * handler narrowed to PushAppHandlerWithActivation, and the step's own session from the
 * FlowSession. It also exposes an optional used-device record derived from the flow's
 * auth-token-id attribute.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.CrontoUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushAppHandlerWithActivation;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoPushActivationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushActivationStepSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/** Module for configuring a step using {@link CrontoPushActivationStepConfig}. */
@ModuleForConfig(CrontoPushActivationStepConfig.class)
public class CrontoPushActivationStepModule extends PrivateModule {

    @Exposed
    @Provides
    CrontoHandler provideCrontoHandler(CrontoPushActivationStepConfig config) {
        return config.getCrontoHandler();
    }

    @Exposed
    @Provides
    PushAppHandlerWithActivation providePushAppHandler(CrontoPushActivationStepConfig config) {
        // The cast through Object compiles whatever the declared type of getPushAppHandler is. At
        // provision it throws ClassCastException unless the configured handler is a
        // PushAppHandlerWithActivation.
        return (PushAppHandlerWithActivation) (Object) config.getCrontoHandler().getPushAppHandler();
    }

    @Exposed
    @Provides
    Optional<CrontoUsedDeviceInfo> provideUsedCrontoDevice(FlowAttributeRepository flowAttrRepo) {
        // Empty when the flow holds no AuthTokenIdFlowSessionAttribute or when
        // CrontoUsedDeviceInfo.parse returns empty for its token id.
        return flowAttrRepo.tryGetAttribute(AuthTokenIdFlowSessionAttribute.class) //
                .map(AuthTokenIdFlowSessionAttribute::getAuthTokenId) //
                .flatMap(CrontoUsedDeviceInfo::parse);
    }

    /**
     * Retrieves this step's typed session from the shared flow session.
     */
    @Exposed
    @Provides
    CrontoPushActivationStepSession provideCrontoPushActivationStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, CrontoPushActivationStepSession.class);
    }

    @Override
    protected void configure() {
        //nothing
    }
}
