/*
 * Guice private module for the Cronto push activation condition. It exposes the configured Cronto
 * handler and that handler's push app handler. It also exposes the Cronto device used in this
 * flow, if any, parsed from the auth token id stored as a flow session attribute.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.CrontoUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushAppHandlerWithActivation;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoPushActivationConditionConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CrontoPushActivationConditionConfig.class)
public class CrontoPushActivationConditionModule extends PrivateModule {

	@Exposed
	@Provides
	CrontoHandler provideCrontoHandler(final CrontoPushActivationConditionConfig config) {
		return config.getCrontoHandler();
	}

	@Exposed
	@Provides
	PushAppHandlerWithActivation providePushAppHandler(final CrontoPushActivationConditionConfig config) {
		// The cast requires the handler's push app handler to be a PushAppHandlerWithActivation.
		// Any other type throws ClassCastException when the binding is injected.
		return (PushAppHandlerWithActivation) config.getCrontoHandler().getPushAppHandler();
	}

	@Exposed
	@Provides
	Optional<CrontoUsedDeviceInfo> provideUsedCrontoDevice(final FlowAttributeService attributes) {
		// The result is empty when the flow has no AuthTokenIdFlowSessionAttribute, or when
		// CrontoUsedDeviceInfo.parse returns empty for its token id.
		return attributes.findAttribute(AuthTokenIdFlowSessionAttribute.class)
				.map(AuthTokenIdFlowSessionAttribute::getAuthTokenId)
				.flatMap(CrontoUsedDeviceInfo::parse);
	}

	protected void configure() {
	}
}
