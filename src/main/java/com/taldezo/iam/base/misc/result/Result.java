package com.taldezo.iam.base.misc.result;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A container for either a result or a failure.
 * <p>
 * The failure value does not need to be an {@link java.lang.Throwable Exception}; any type can be used.
 * A Result can also carry an exception of one context to a caller that expects a different failure type,
 * e.g. Function(Foo in) returns Result(Foo out, ParsingException).
 * <p>
 * Factory methods:
 * <ul>
 * <li>{@link #result(java.lang.Object) } takes an actual result object</li>
 * <li>{@link #result(java.util.concurrent.Callable) } takes a callable that supposedly
 *   produces the result object.
 *   If it throws any Throwable, it is captured as a failure.</li>
 * <li>{@link #result(java.lang.Runnable) } without a result object. Either success or failure.</li>
 * <li>{@link #failure(java.lang.Object) } creates a Result instance with no result, only with
 *   a failure value.</li>
 * </ul>
 *
 * @param <R> result type
 * @param <F> failure type
 */
public final class Result<R, F> {

    /**
     * Shared success value returned by every successful result(Runnable); it holds Boolean true,
     * so all such successes are one instance and equal any Result holding true.
     */
    private static final Result<?, ? extends Throwable> SUCCESS = result(true);
    
    /**
     * Exactly one of result and failure is present; the constructor enforces this, so the
     * failure.orElseThrow calls below cannot throw.
     */
    private final Optional<R> result;
    private final Optional<F> failure;

    private Result(Optional<R> result, Optional<F> failure) {
        // Checked before assignment so no instance with both or neither value ever exists.
        requireEitherResultOrFailure(result, failure);
        this.result = result;
        this.failure = failure;
    }
    
    /**
     * Creates a Result instance with a result object (and no failure).
     * @return a new Result instance with the given result
     */
    public static <R, F> Result<R, F> result(R result) {
        // Optional.of rejects null with a NullPointerException, so a Result never holds a null
        // result.
        return new Result<>(Optional.of(result), Optional.empty());
    }
    
    /**
     * Creates a Result instance for a callable, which supposedly produces the result.
     * <p>
     * If it throws any Throwable, it is captured as a failure.
     *
     * @return a new Result instance based on the provided callable
     */
    public static <R> Result<R, Throwable> result(Callable<R> callable) {
        try {
            // A null from the callable makes Optional.of throw inside the try, so it becomes a
            // NullPointerException failure.
            return result(callable.call());
        } catch (Throwable e) {
            // Catches Throwable, so Errors such as OutOfMemoryError also become failures.
            return failure(e);
        }
    }
    
    /**
     * Creates a Result instance for an operation producing a Result instance.
     * <p>
     * If it throws any Throwable, the failure mapper function is invoked to convert the Throwable
     * to the failure object in the result.
     * <p>
     * Example:
     *  <pre>
     *      Function&lt;Foo, Result&lt;Bar, BazException&gt;&gt; operation = (foo) -> ...;
     *      Foo foo = ...;
     *      Result&lt;Bar, BazException&gt; bar = Result.result(() -> operation.apply(foo), ex -> new BazException(ex));</pre>
     *
     * @param <R> result type
     * @param <F> failure type
     * @param callable generator of the intermediary Result
     * @param failureMapper mapper from Throwable to the Failure in the final Result
     * @return the Result provided by the given callable
     *   or a new Result with a Failure mapped from the Throwable
     */
    public static <R, F> Result<R, F> result(Callable<Result<R, F>> callable, Function<Throwable, F> failureMapper) {
        try {
            // A Result from the callable passes through unchanged, failure included; only thrown
            // Throwables reach the mapper.
            return callable.call();
        } catch (Throwable e) {
            // Outside the try: an exception from failureMapper, or a null it returns, propagates
            // to the caller.
            return failure(failureMapper.apply(e));
        }
    }
    
    /**
     * Creates a Result instance, based on a lambda, which is supposed just to run correctly.
     * @param run runnable to be run
     * @return a Result instance based on the outcome of the runnable
     */
    public static Result<?, ? extends Throwable> result(Runnable run) {
        try {
            run.run();
            return SUCCESS;
        } catch (Throwable e) {
            return failure(e);
        }
    }
    
    /**
     * Creates a Result instance with a failure (and no result object).
     * @return a new Result instance with the given failure
     */
    public static <R, F> Result<R, F> failure(F failure) {
        // As with result(R), a null failure is rejected with a NullPointerException.
        return new Result<>(Optional.empty(), Optional.of(failure));
    }
    
    /**
     * @return true iff the Result contains a result object
     */
    public boolean isPresent() {
        return result.isPresent();
    }
    
    /**
     * @return true iff the Result contains a failure object
     */
    public boolean isFailure() {
        return failure.isPresent();
    }
    
    /**
     * @return true iff the Result contains the expected result object
     */
    public boolean contains(R expectedResult) {
        // A stored result is never null, so contains(null) is always false.
        return result.isPresent() && Objects.equals(result.get(), expectedResult);
    }

    /**
     * @return true iff the Result contains the expected failure object
     */
    public boolean containsFailure(F expectedFailure) {
        return failure.isPresent() && Objects.equals(failure.get(), expectedFailure);
    }

    /**
     * Maps the failure to a new Result, or returns the existing result as-is.
     * <ul>
     * <li>if this Result contains a result object, it is returned in a new Result. The mapper function is not applied.</li>
     * <li>if this Result contains a failure object, it is converted using the given failureMapper function.</li>
     * </ul>
     *
     * @param failureMapper to be applied on the failure value of the current Result
     * @return either a new Result with the existing result or the Result mapped from the failure object
     * @see #mapResult(java.util.function.Function)
     */
    public <G> Result<R, G> or(Function<F, Result<R, G>> failureMapper) {
        if (result.isPresent()) {
            // A new instance is needed because the failure type changes from F to G; the mapper is
            // not called.
            return result(result.get());
        }else {
            return failureMapper.apply(failure.orElseThrow());
        }
    }
    
    /**
     * Returns the existing result, or a result object mapped from the failure.
     * <ul>
     * <li>if this Result contains a result object, it is returned as-is. The mapper function is not applied.</li>
     * <li>if this Result contains a failure object, it is converted using the given failureMapper function.</li>
     * </ul>
     *
     * @return either the existing result or the mapped failure object
     * @see #mapResult(java.util.function.Function)
     */
    public R orMapFailure(Function<F, R> failureMapper) {
        // orElseGet calls the mapper only when no result is present.
        return result.orElseGet(() -> failureMapper.apply(failure.orElseThrow()));
    }

    /**
     * @return the result object
     * @throws E the mapped failure object
     */
    public <E extends Throwable> R orElseThrow(Function<F, E> failureMapper) throws E {
        // If failureMapper returns null, the throw raises a NullPointerException instead.
        return result.orElseThrow(() -> failureMapper.apply(failure.orElseThrow()));
    }
    
    /**
     * @return the result object; throws a NoSuchElementException if there is no result object
     */
    public R get() {
        return result.orElseThrow();
    }
    
    /**
     * @return the failure object; throws a NoSuchElementException if there is no failure object
     */
    public F getFailure() {
        return failure.orElseThrow();
    }
    
    /**
     * @return Optional with the result object
     */
    public Optional<R> peek() {
        return result;
    }
    
    /**
     * @return Optional with the failure object
     */
    public Optional<F> peekFailure() {
        return failure;
    }
    
    /**
     * @param newFailure the failure to be set if the filter is not satisfied
     * @return this Result if it holds a failure or its result satisfies the given predicate, otherwise a new failure
     */
    public Result<R, F> filter(Predicate<R> predicate, F newFailure) {
        if (result.isPresent()) {
            // A passing predicate returns this same instance; a failing one replaces the result
            // with newFailure, which must not be null.
            return predicate.test(result.get()) ? this : Result.failure(newFailure);
        }else {
            return this;
        }
    }
    
    /**
     * If there is a result object in this Result, the mapping function is applied and its output is wrapped as a result.
     * <p>
     * If there is a failure object in this Result, it is returned in the new Result. The mapper function is not applied.
     *
     * @param mapper to be applied on the success value of the current Result
     * @return a new Result instance with the result object mapped according to the mapper
     */
    public <S> Result<S, F> mapResult(Function<R, S> mapper) {
        if (result.isPresent()) {
            // A null from the mapper makes Optional.of throw, and that exception is not turned
            // into a failure.
            return result(mapper.apply(result.get()));
        }else {
            // Rewrapped because the result type changes from R to S; the failure value itself is
            // reused.
            return failure(failure.orElseThrow());
        }
    }
    
    /**
     * If there is a result object in this Result, the consumer is invoked on it.
     */
    public void ifResult(Consumer<R> consumer) {
        result.ifPresent(consumer);
    }
    
    /**
     * If there is a result object in this Result, the mapper is applied to it and its Result is returned.
     * Otherwise a new Result with the current failure is returned.
     *
     * @return either the result mapped by the mapper, or the same failure as the current failure
     */
    public <S> Result<S, F> flatMap(Function<R, Result<S, F>> mapper) {
        if (result.isPresent()) {
            // The mapper's Result is returned as-is, so its failure passes through unchanged.
            return mapper.apply(result.get());
        }else {
            return failure(failure.orElseThrow());
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Result<?, ?> other = (Result<?, ?>) obj;
        // Compares wrapped values, not identity; a result and a failure holding equal values
        // differ because they sit in different slots.
        return Objects.equals(this.result, other.result) && Objects.equals(this.failure, other.failure);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal Results have equal hash codes.
        return Objects.hash(result, failure);
    }

    @Override
    public String toString() {
        if (result.isPresent()) {
            return String.format("Result[%s]", result.get());
        }else {
            return String.format("Failure[%s]", failure.orElseThrow());
        }
    }
    
    private static void requireEitherResultOrFailure(Optional<?> result, Optional<?> failure) {
        // Equal presence flags mean both empty or both set; either case breaks the one-of-two
        // rule.
        if (result.isPresent() == failure.isPresent()) {
            throw new IllegalArgumentException("Either result or failure must be set");
        }
    }

}
