/*
 * Runs a script on input values taken from a value map provider and stores the script's output map
 * as a flow attribute. Null values are dropped from the input before the call. A failed script
 * result is logged with its exit code and message and becomes an internal error. A successful one
 * is put into, or merged with, the flow attribute repository, and the step succeeds.
 */
package com.taldezo.iam.flow.shared.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.step.ScriptableStepConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.ScriptExecutionResultFlowAttribute;
import com.taldezo.iam.scriptable.domain.service.ScriptError;
import com.taldezo.iam.scriptable.domain.service.ScriptService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Step to execute scripts.
 */
@LogicForConfig(ScriptableStepConfig.class)
public final class ScriptableStep implements FlowStep {

    private final Provider<ValueMapProvider> valueProviders;
    private final Provider<ScriptService> service;
    private final Provider<FlowAttributeRepository> flowAttributeRepository;
    private static final ELogger LOG = ELoggerFactory.getLogger(ScriptableStep.class);

    @Inject
    public ScriptableStep(Provider<ValueMapProvider> valueProviders, Provider<ScriptService> service, Provider<FlowAttributeRepository> flowAttributeRepository) {
        this.valueProviders = valueProviders;
        this.service = service;
        this.flowAttributeRepository = flowAttributeRepository;
    }

    @Override
    public StepResult initialize() {
        // Value map, script service and repository are all obtained through providers at each
        // initialization.
        var result = service.get().executeScript(removeNullValues(valueProviders.get().provideValueMap()));
        if (result.isFailure()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, buildErrorMessage(result));
            // Nothing is stored on failure, so any script result attribute already in the
            // repository stays as it was.
            return stepResultFactory().internalError().build();
        }

        // Whether an existing result is replaced or combined depends on the merge rule of the
        // attribute type.
        flowAttributeRepository.get().putOrMergeAttribute(
                ScriptExecutionResultFlowAttribute.scriptExecutionResultFlowAttribute(result.get()));

        return stepResultFactory().success().build();
    }

    private static Map<String, Object> removeNullValues(Map<String, Object> map) {
        // Collectors.toMap throws on null values, so they are filtered first; for example {a=1,
        // b=null} becomes {a=1}.
        return map.entrySet().stream()
                .filter(e -> !Objects.isNull(e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private static String buildErrorMessage(Result<Map<String, Object>, ScriptError> result) {
        // The exit code part is left out when absent, giving "Scriptable Step failed with exit
        // code 2: msg" versus "Scriptable Step failed: msg".
        String exitCodeMessage = result.getFailure().getExitCode().map(c -> " with exit code " + c).orElse("");
        return "Scriptable Step failed" + exitCodeMessage + ": " + result.getFailure().getErrorMessage();
    }

    @Override
    public String getDescription() {
        return "Scriptable Step";
    }
}
