/*
 * Converts a runtime exception raised while a flow runs into the FailureException returned to the
 * caller, and decides how the flow is torn down. Configuration errors destroy the current
 * multi-flow, while any other error exits the flow. In every case the flow processors are informed
 * of the exception.
 */
package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.domain.model.processor.FlowProcessorRunner;
import com.taldezo.iam.flow.domain.service.FlowExitService;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;

public class FlowExceptionHandler {

    private static final ELogger LOG = ELoggerFactory.getLogger(FlowExceptionHandler.class);

    private final Provider<MultiFlowManager> multiFlowManager;
    private final Provider<FlowExitService> flowExitService;
    private final Provider<Collection<FlowProcessor>> flowProcessors;

    @Inject
    public FlowExceptionHandler(
            Provider<MultiFlowManager> multiFlowManager,
            Provider<FlowExitService> flowExitService,
            Provider<Collection<FlowProcessor>> flowProcessors) {
        this.multiFlowManager = multiFlowManager;
        this.flowExitService = flowExitService;
        this.flowProcessors = flowProcessors;
    }

    public FailureException toFailureException(RuntimeException e) {
        // ServiceConfigurationException is checked first, so this branch wins if a chain holds
        // both configuration types; the cause found in the chain is returned, not the wrapper.
        if (Exceptions.isOrHasCause(e, ServiceConfigurationException.class)) {
            multiFlowManager.get().destroyCurrentMultiFlow();
            var serviceConfigurationException = Exceptions.findCause(e, ServiceConfigurationException.class)
                    .orElseThrow();
            informFlowProcessors(serviceConfigurationException);
            return serviceConfigurationException;
        }
        if (Exceptions.isOrHasCause(e, ConfigurationChangeException.class)) {
            multiFlowManager.get().destroyCurrentMultiFlow();
            var configurationChangeException = Exceptions.findCause(e, ConfigurationChangeException.class)
                    .orElseThrow();
            informFlowProcessors(configurationChangeException);
            return configurationChangeException;
        }
        // Processors are informed before exitFlow runs, so they see the original exception.
        informFlowProcessors(e);
        flowExitService.get().exitFlow();
        // FailureExceptions pass through unchanged, and any other runtime exception is wrapped.
        return e instanceof FailureException ? (FailureException) e : new FailureException(e);
    }

    public void informFlowProcessors(RuntimeException e) {
        try {
            FlowProcessorRunner.flowProcessorRunner(flowProcessors.get()).handleException(e);
        } catch (RuntimeException inner) {
            LOG.error(LogTypes.TRACE_MESSAGE, "Exception handler threw unexpected exception: ", inner);
        }
    }
}
