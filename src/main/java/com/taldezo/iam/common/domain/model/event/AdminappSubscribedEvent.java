package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.common.application.configuration.event.AdminappSubscribedEventConfig;
import com.google.common.annotations.VisibleForTesting;

/**
 * Implementations here return the same name they pass to ClassNameEventHandler, so it must be the
 * exact canonical name of the event interface.
 */
@LogicForConfig(value = AdminappSubscribedEventConfig.class)
public interface AdminappSubscribedEvent extends SubscribedEvent {
	/**
	 * For internal use and to be implemented by tests only.
	 *
	 * @return the fully qualified class name of the event to receive
	 */
	@VisibleForTesting
	String subscribedEventClass();
}
