/*
 * Runs one operation against each registered interceptor of a requested type, in list order, and
 * converts their failures into FailureException. A veto stops the loop and is logged at info
 * level, then rethrown wrapped. Any other runtime exception also stops the loop. In that case a
 * FailureException located by Exceptions.findCause is rethrown, or else the exception is wrapped
 * in a new one. Interceptors later in the list then never run.
 */
package com.taldezo.iam.common.infrastructure.interceptor;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.common.api.domain.service.Interceptor;
import com.taldezo.iam.common.api.domain.service.exception.InterceptorVetoException;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.AllArgsConstructor;

import java.util.List;
import java.util.function.BiConsumer;

@AllArgsConstructor
public final class InterceptorManager {

    private static final ELogger LOG = ELoggerFactory.getLogger(InterceptorManager.class);

    private final List<Interceptor> interceptors;

    public <D, I extends Interceptor> void runOperation(
            Class<I> interceptorType, D data, BiConsumer<D, I> operation) {
        for (Interceptor interceptor : interceptors) {
            // isAssignableFrom also accepts subclasses and implementations, so an interceptor
            // implementing the requested type runs even when its concrete class differs.
            if (interceptorType.isAssignableFrom(interceptor.getClass())) {
                try {
                    operation.accept(data, interceptorType.cast(interceptor));
                } catch (InterceptorVetoException e) {
                    LOG.info(
                            String.format(
                                    "Interceptor '%s' has vetoed operation execution.",
                                    interceptorType.getSimpleName()));
                    throw new FailureException(e);
                } catch (RuntimeException e) {
                    LOG.error(
                            EDefaultLogType.GENERIC_LOG_TYPE,
                            String.format(
                                    "Interceptor '%s' has thrown unexpected exception.",
                                    interceptorType.getSimpleName()));
                    // Reusing an existing FailureException avoids double wrapping when the
                    // interceptor already threw one, directly or as a cause.
                    throw Exceptions.findCause(e, FailureException.class)
                            .orElse(new FailureException(e));
                }
            }
        }
    }
}
