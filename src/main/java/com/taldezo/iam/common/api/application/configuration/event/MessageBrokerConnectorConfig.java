/*
 * Configuration contract whose one accessor returns the MessageBrokerConnector implementation to
 * use.
 */
package com.taldezo.iam.common.api.application.configuration.event;

import com.taldezo.iam.common.api.domain.model.event.MessageBrokerConnector;

public interface MessageBrokerConnectorConfig {

	MessageBrokerConnector getLogic();

}
