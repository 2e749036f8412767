package com.taldezo.iam.base.misc.exception;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class Exceptions {

    /**
     * Returns {@code true} if the given exception, or any of its cause  accessible via {@link Throwable#getCause()} is
     * of the given type.
     */
    public static boolean isOrHasCause(Throwable e, Class<? extends Throwable> cause) {
        // indexOfThrowable matches the exact class only, not subclasses; index 0 is the given
        // exception itself.
        return ExceptionUtils.indexOfThrowable(e, cause) >= 0;
    }

    /**
     * Invokes the {@code callable}, returning its result in case of success - wrapping any thrown exception in a
     * {@code RuntimeException}.
     *
     * @param callable         the function to execute.
     * @param exceptionMapper  function which maps a checked exception to a {@code RuntimeException}
     * @param <T>              the type of the return value
     * @return                 the result of {@code callable}
     * @throws NullPointerException if exceptionMapper is {@code null} and an exception has to be mapped
     * @throws NullPointerException if the exceptionMapper returns {@code null}
     */
    public static <T> T wrapException(Callable<T> callable, Function<Exception, ? extends RuntimeException> exceptionMapper) {
        try {
            return callable.call();
        } catch (Exception e) {
            // Runtime exceptions are also caught and passed to the mapper, while Errors propagate
            // unchanged.
            throw exceptionMapper.apply(e);
        }
    }

    /**
     * Executes the {@code executable}, wrapping any thrown exception in a {@code RuntimeException}.
     *
     * @param executable       the executable to execute.
     * @param exceptionMapper  function which maps a checked exception to a {@code RuntimeException}
     * @throws NullPointerException if exceptionMapper is {@code null} and an exception has to be mapped
     * @throws NullPointerException if the exceptionMapper returns {@code null}
     */
    public static void wrapException(Executable executable, Function<Exception, ? extends RuntimeException> exceptionMapper) {
        try {
            executable.execute();
        } catch (Exception e) {
            throw exceptionMapper.apply(e);
        }
    }

    public static <T> T assertNoException(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            // Any exception, checked or not, becomes an AssertionError carrying it as cause.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first exception in the cause chain (accessible via {@link Throwable#getCause()}) which matches the
     * exception type.
     */
    public static <T extends Throwable> Optional<T> findCause(Throwable e, Class<T> cause) {
        int index = ExceptionUtils.indexOfThrowable(e, cause);
        if (index < 0) {
            return Optional.empty();
        }
        // The index points into the same cause list indexOfThrowable walked, so the cast matches
        // the class found.
        return Optional.of(cause.cast(ExceptionUtils.getThrowableList(e).get(index)));
    }

    private Exceptions() {
        // Throws so that even a reflective call cannot create an instance.
        throw new AssertionError();
    }

    @FunctionalInterface
    public interface Executable {
        /**
         * Like Runnable, but may throw checked exceptions.
         */
        void execute() throws Exception;
    }
}
