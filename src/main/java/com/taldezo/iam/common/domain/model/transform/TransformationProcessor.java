/*
 * Runs a value through an ordered list of Transformer instances, each one's value result becoming
 * the next one's input. transformToResult does the walk and returns the raw TransformationResult,
 * so a veto or stop stays visible to the caller. The two transform overloads wrap it, turning a
 * veto into an optional default. The chain list is only read here, never modified.
 */
package com.taldezo.iam.common.domain.model.transform;

import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.api.domain.model.location.transform.Transformer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

/**
 * A custom chain of Transformers.
 */
public final class TransformationProcessor<T> {

    private static final ELogger LOG = ELoggerFactory.getLogger(TransformationProcessor.class);

    private final List<? extends Transformer<T>> chain;

    public TransformationProcessor(List<? extends Transformer<T>> chain) {
        // A null list is rejected with NullPointerException at construction; an empty list is
        // allowed and returns the input as its value.
        this.chain = Preconditions.checkNotNull(chain);
    }

    public Optional<T> transform(final T originalValue) {
        return transform(originalValue, null);
    }

    /**
     * @return defaultValue if any transformation results into a veto, otherwise the transformed value.
     */
    public Optional<T> transform(final T originalValue, @Nullable final T defaultValue) {
        final TransformationResult<T> result = transformToResult(originalValue);
        // A veto yields the default, which becomes an empty Optional when defaultValue is null, as
        // in the one-argument overload.
        if (result.isVeto()) {
            return Optional.ofNullable(defaultValue);
        } else {
            return Optional.ofNullable(result.getValue());
        }
    }

    /**
     * Provides the {@link TransformationResult} so that vetoes can be handled by the caller.
     */
    public TransformationResult<T> transformToResult(final T originalValue) {
        // A null start value fails here with NullPointerException before any transformer runs.
        Preconditions.checkNotNull(originalValue);
        T value = originalValue;
        // Each result is checked in this order: veto or stop ends the walk and that result is
        // returned as is, a value replaces the current one, anything else throws. Example: A
        // returns value "x", B requests stop; C never runs and B's result is returned.
        for (final Transformer<T> transformer : chain) {
            final TransformationResult<T> result = transformer.transform(value);
            if (result.isVeto()) {
                LOG.debug("Transformation vetoed by " + transformer.getClass().getSimpleName());
                return result;
            } else if (result.stopRequested()) {
                LOG.debug("Transformation chain terminated by " + transformer.getClass().getSimpleName());
                return result;
            } else if (result.isValue()) {
                value = result.getValue();
            } else {
                throw new IllegalStateException(String.format("Unsupported TransformationResultType '%s'",
                        result.getType()));
            }
        }
        // Reached only when every transformer returned a value, or the chain is empty; the cast
        // re-types the factory result to T.
        return (TransformationResult<T>) TransformationResult.value(value);
    }
}
