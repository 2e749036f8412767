/*
 * Lists the proxy authentication choices, each paired with a human-readable label that the
 * Lombok-generated getDisplayValue returns.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The possible types of proxy authentication.
 */
@AllArgsConstructor
@Getter
public enum ProxyAuthenticationType implements EnumPropertyTranslator {
	BASIC("Basic Authentication"),
	DIGEST("Digest Authentication"),
	NONE("None");

	private final String displayValue;
}
