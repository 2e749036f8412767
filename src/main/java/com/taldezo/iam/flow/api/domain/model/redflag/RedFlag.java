/*
 * Lombok's @Value makes the flag immutable and generates equals and hashCode from name. The
 * builder and the all-args constructor are the two ways to create one.
 */
package com.taldezo.iam.flow.api.domain.model.redflag;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Value Object for a red flag that a step raises in the flow session to signal that a later step
 * must handle something before the flow can succeed. Red flags are told apart by their name only.
 */
@Value
@Builder
@AllArgsConstructor
public class RedFlag {

	String name;
}
