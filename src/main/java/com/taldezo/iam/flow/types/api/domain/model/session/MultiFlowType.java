/*
 * An enum implementing this interface satisfies name() through its built-in method, with no extra
 * code.
 */
package com.taldezo.iam.flow.types.api.domain.model.session;

/**
 * Type of a multi-flow. The name identifies the type, e.g. when a multi-flow session is stored or
 * a flow event names its flow type.
 */
public interface MultiFlowType {

    String name();
}
