/*
 * A mutable builder collects a step result's type, next action, error, result data, internal data,
 * obtained tags, metadata and additional attributes, and build passes them all to StepResultImpl.
 * Every setter returns the same builder for chaining. DefaultStepResultFactory creates one builder
 * per outcome and presets the fields that outcome needs. Tags and metadata live in collections the
 * builder owns: set-style calls clear and refill them, and add-style calls merge into them.
 */
package com.taldezo.iam.flow.impl.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.InternalStepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult.StepResultType;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DefaultStepResultBuilder implements StepResultBuilder {
    /**
     * This is the only field that must be non-null; both the factory method and type(...) reject
     * null.
     */
    private StepResultType type;
    private Optional<StepAction> nextAction = Optional.empty();
    private Optional<StepError> error = Optional.empty();
    private Optional<? extends StepResultData> resultData = Optional.empty();
    private Optional<? extends InternalStepResultData> internalResultData = Optional.empty();
    /**
     * Duplicate tags collapse according to the tags' equals and hashCode.
     */
    private final Set<Tag> obtainedTags = new HashSet<>();
    private final Map<String, Object> metadata = new HashMap<>();
    /**
     * Each builder starts with a fresh instance. additionalAttributes(...) replaces the reference,
     * so later addAdditionalAttribute calls write into the object the caller passed.
     */
    private AdditionalAttributes additionalAttributes = new AdditionalAttributes();

    public static DefaultStepResultBuilder defaultStepResultBuilder(StepResultType type) {
        Objects.requireNonNull(type);
        return new DefaultStepResultBuilder(type);
    }

    private DefaultStepResultBuilder(StepResultType type) {
        this.type = type;
    }

    @Override
    public StepResultBuilder type(StepResultType value) {
        Objects.requireNonNull(value);
        this.type = value;
        return this;
    }

    @Override
    public StepResultBuilder nextAction(@Nullable StepAction value) {
        // Only nextAction accepts null, which resets it to empty. error, resultData and
        // internalResultData use Optional.of and throw on null.
        this.nextAction = Optional.ofNullable(value);
        return this;
    }

    @Override
    public StepResultBuilder error(StepError value) {
        this.error = Optional.of(value);
        return this;
    }

    @Override
    public StepResultBuilder obtainedTags(Set<Tag> newTags) {
        // This replaces rather than merges. Tags {a} followed by obtainedTags({b}) leave {b},
        // whereas addObtainedTags({b}) would leave {a, b}.
        this.obtainedTags.clear();
        this.obtainedTags.addAll(newTags);
        return this;
    }

    @Override
    public StepResultBuilder addObtainedTags(Set<Tag> additionalTags) {
        this.obtainedTags.addAll(additionalTags);
        return this;
    }

    @Override
    public StepResultBuilder resultData(StepResultData value) {
        this.resultData = Optional.of(value);
        return this;
    }

    @Override
    public StepResultBuilder internalResultData(InternalStepResultData internalResultData) {
        this.internalResultData = Optional.of(internalResultData);
        return this;
    }

    @Override
    public StepResultBuilder withoutInternalResultData() {
        // This clears the internal data that a factory preset, such as a goto target or a selected
        // option.
        this.internalResultData = Optional.empty();
        return this;
    }

    @Override
    public StepResultBuilder metadata(Map<String, Object> value) {
        // Same replace rule as obtainedTags. addMetadataItem with an existing key overwrites that
        // key's value.
        metadata.clear();
        metadata.putAll(value);
        return this;
    }

    @Override
    public StepResultBuilder addMetadataItem(String key, Object value) {
        metadata.put(key, value);
        return this;
    }

    @Override
    public StepResultBuilder additionalAttributes(AdditionalAttributes attributes) {
        this.additionalAttributes = attributes;
        return this;
    }

    @Override
    public StepResultBuilder addAdditionalAttribute(String key, Object value) {
        additionalAttributes.put(key, value);
        return this;
    }

    @Override
    public StepResult build() {
        // build can be called more than once; each call creates a new StepResultImpl from the
        // current field values.
        return new StepResultImpl(
                type,
                nextAction,
                error,
                obtainedTags,
                resultData,
                internalResultData,
                metadata,
                additionalAttributes
        );
    }
}
