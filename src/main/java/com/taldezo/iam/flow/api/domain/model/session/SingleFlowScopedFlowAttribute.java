package com.taldezo.iam.flow.api.domain.model.session;

/**
 * This interface marks attributes that can be attached to only one flow at a time (flow tip).
 */
public interface SingleFlowScopedFlowAttribute<T extends SingleFlowScopedFlowAttribute<?>> extends FlowAttribute<T> {
}
