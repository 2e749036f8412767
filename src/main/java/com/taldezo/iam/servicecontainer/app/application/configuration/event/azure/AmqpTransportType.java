/*
 * Lists the transport choices for the Azure Event Hub connection as an enum property. Lombok
 * generates the constructor and getDisplayValue, which returns each constant's label, for example
 * "AMQP over Web Sockets" for AMQP_WEB_SOCKETS.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The transport types for the communication with Azure Event Hub.
 */
@AllArgsConstructor
@Getter
public enum AmqpTransportType implements EnumPropertyTranslator {
	AMQP("AMQP"),
	AMQP_WEB_SOCKETS("AMQP over Web Sockets");

	/**
	 * Label shown for each constant; configurations name the constant, not this value.
	 */
	private final String displayValue;
}
