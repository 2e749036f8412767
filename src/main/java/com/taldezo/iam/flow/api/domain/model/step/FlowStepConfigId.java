/*
 * Immutable int wrapper; Lombok @Value generates constructor, getter, equals, hashCode and
 * toString.
 */
package com.taldezo.iam.flow.api.domain.model.step;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Value;

@SuppressFBWarnings(justification = "generated code")
@Value
public class FlowStepConfigId {
    int value;
}
