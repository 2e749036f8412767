package com.taldezo.iam.flow.infrastructure.intercept;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.processor.FlowProcessorRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Proxy handler that lets flow processors take over calls to a step's methods returning
 * StepResult.
 */
@AllArgsConstructor
public final class PreProcessorInvocationHandler<T extends FlowStep> implements InvocationHandler {

    private final T step;
    private final Collection<FlowProcessor> flowProcessors;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Methods whose return type is not StepResult or a subtype go straight to the step, with
        // no pre processing.
        if (!methodReturnsStepResult(method)) {
            return callWithExceptionUnwrap(method, args);
        }
        // If the processors yield a result, it is returned and the step method itself is never
        // called.
        Optional<StepResult> result = FlowProcessorRunner.flowProcessorRunner(flowProcessors).preProcess(
            step,
            (processor, s) -> processor.preStepMethod(
                s,
                method.getName(),
                args == null ? Collections.emptyList() : Arrays.asList(args)
            )
        );
        return result.isPresent() ? result.get() : callWithExceptionUnwrap(method, args);
    }

    private boolean methodReturnsStepResult(Method method) {
        return StepResult.class.isAssignableFrom(method.getReturnType());
    }

    /**
     * Rethrows what the step itself threw, not the reflection wrapper, so callers see the same
     * exception as on a direct call.
     */
    private Object callWithExceptionUnwrap(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(step, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ViolationException(e);
        }
    }

    /**
     * Creates a new proxy for the given object. All methods returning {@link StepResult} are wrapped with
     * pre processing of {@link FlowProcessor#preStepMethod} by the given {@link FlowProcessor}s. If no pre processing
     * happened, the call is delegated to the unmodified object.
     *
     * @param step           {@link FlowStep}
     * @param stepType       Type of the given step, for which the proxy is created. The given step has to implement this
     *                       type. Use the interface of the step for type safety.
     * @param flowProcessors {@link FlowProcessor}s for pre processing
     * @return Step proxy with interception mechanics
     */
    public static <L extends FlowStep> L intercept(
        L step,
        Class<L> stepType,
        Collection<FlowProcessor> flowProcessors
    ) {
        PreProcessorInvocationHandler<L> handler = new PreProcessorInvocationHandler<>(step, flowProcessors);
        // The cast holds because the proxy implements only stepType. Proxy accepts interfaces
        // only, and stepType must be visible from this class's loader.
        return (L) Proxy.newProxyInstance(
            PreProcessorInvocationHandler.class.getClassLoader(),
            new Class[]{stepType},
            handler
        );
    }
}
