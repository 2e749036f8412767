package com.taldezo.iam.flow.api.domain.model.session;

/**
 * This interface marks attributes that can be attached to multiple flows (flow stack).
 */
public interface MultiFlowScopedFlowAttribute<T extends MultiFlowScopedFlowAttribute<?>> extends FlowAttribute<T> {

}
