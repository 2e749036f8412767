/*
 * Immutable key/value pair, created through the static messageItem factory because @Value with
 * staticConstructor makes the constructor private.
 */
package com.taldezo.iam.flow.shared.api.domain.model.message;

import lombok.Value;

/**
 * One key/value information item of an {@link Airlock2FAMessage}.
 */
@Value(staticConstructor = "messageItem")
public class Airlock2FAMessageItem {

	String key;

	String value;

}
