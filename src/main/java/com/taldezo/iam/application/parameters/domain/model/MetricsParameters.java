/*
 * Immutable holder of one port number, read through Lombok's getPort().
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Value;

@Value
public class MetricsParameters {
	int port;
}
