package com.taldezo.iam.flow.domain.model.flow;

/**
 * RuntimeException thrown by {@link com.taldezo.iam.flow.domain.model.flow.OptionalFlow#get()} in case no flow has been started.
 */
public final class NoFlowStartedException extends RuntimeException {
}
