package com.taldezo.iam.flow.api.domain.model.event;

/**
 * A type that can be used to describe flows when sending flow events.
 * <p>
 * Each flow can define its own flow types.
 * <p>
 * Can be implemented by enums whose names describe the flow type.
 * <p>
 * Only one instance of the enum should exist per flow.
 */
public interface FlowType {

    /**
     * Same signature as Enum.name(), so an enum implements this without extra code.
     */
    String name();
}
