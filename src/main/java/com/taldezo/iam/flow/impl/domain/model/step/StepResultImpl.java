/*
 * Holds the outcome of one step: its type, an optional next action and error, obtained tags, typed
 * result data, metadata and additional attributes. The Lombok-generated builder calls the single
 * constructor, which rejects invalid combinations of type and contents before storing the fields.
 * Accessors return unmodifiable copies of the tag set and metadata map. toBuilder turns the
 * current values back into a builder so a changed copy can be made, and toString gives a compact
 * form for logs.
 */
package com.taldezo.iam.flow.impl.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.InternalStepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Singular;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The details of the result of a step.
 */
@EqualsAndHashCode
public final class StepResultImpl implements StepResult {
   
   private final StepResultType type;
   private final Optional<StepAction> nextAction;
   private final Optional<StepError> error;
   private final Set<Tag> obtainedTags;
   private final Optional<? extends StepResultData> resultData;
   private final Optional<? extends InternalStepResultData> internalResultData;
   private final Map<String, Object> metadata;
   private final AdditionalAttributes additionalAttributes;
   
   @Builder
   public StepResultImpl(StepResultType type, Optional<StepAction> nextStep, Optional<StepError> error, @Singular Set<Tag> obtainedTags, Optional<? extends StepResultData> resultData,
         Optional<? extends InternalStepResultData> internalResultData, @Singular("metadataItem") Map<String, Object> metadata, AdditionalAttributes additionalAttributes) {
      // A failure type other than INTERNAL_ERROR with an empty error throws
      // IllegalArgumentException, while a non-failure type passes whatever the error holds.
      Preconditions.checkArgument(!type.isFailure() || type == StepResultType.INTERNAL_ERROR || error.isPresent(), "All failures except INTERNAL_ERROR must have an error code");
      // Tags are allowed only when the type says it can carry them; an empty tag set passes for
      // every type.
      Preconditions.checkArgument(type.canContainTags() || obtainedTags.isEmpty(), String.format("Step result of type %s must not contain tags.", type));
      // A goto-action type and a next step action exclude each other.
      Preconditions.checkArgument(!type.isGotoAction() || nextStep.isEmpty(), "Results with a goto action must not contain a next step action.");
      // When attributes are given, no attribute key may also be a metadata key; a null attributes
      // argument skips this check.
      Preconditions.checkArgument(additionalAttributes == null || additionalAttributes.keySet().stream().noneMatch(metadata::containsKey),
            "Metadata and additional attributes must not have overlapping keys");
      this.type = type;
      this.nextAction = nextStep;
      this.error = error;
      this.obtainedTags = obtainedTags;
      this.resultData = resultData;
      this.internalResultData = internalResultData;
      this.metadata = metadata;
      // A null argument becomes an empty AdditionalAttributes, so the accessor, toBuilder and
      // toString can use the field without checking for null.
      this.additionalAttributes = additionalAttributes == null ? new AdditionalAttributes() : additionalAttributes;
   }
   
   @Override
   public StepResultType type() {
      return type;
   }
   
   @Override
   public Optional<StepAction> nextAction() {
      return nextAction;
   }
   
   @Override
   public Optional<StepError> error() {
      return error;
   }
   
   @Override
   public boolean hasError(StepError expectedError) {
      return error.isPresent() && error.get().equals(expectedError);
   }
   
   @Override
   public Set<Tag> obtainedTags() {
      // Set.copyOf returns an unmodifiable copy, so callers cannot change the stored tags.
      return Set.copyOf(obtainedTags);
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public <T extends StepResultData> Optional<T> resultData() {
      // The cast through the raw Optional lets the caller choose T; if T is wrong, the
      // ClassCastException appears only where the caller uses the value.
      return (Optional<T>) (Optional) resultData;
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public <T extends InternalStepResultData> Optional<T> internalResultData() {
      return (Optional<T>) (Optional) internalResultData;
   }
   
   @Override
   public Map<String, Object> metadata() {
      return Map.copyOf(metadata);
   }
   
   @Override
   public AdditionalAttributes additionalAttributes() {
      return additionalAttributes;
   }
   
   @Override
   public StepResultBuilder toBuilder() {
      // Only present optionals are passed on, so absent values keep the builder's defaults for
      // this type.
      StepResultBuilder result = DefaultStepResultBuilder.defaultStepResultBuilder(type);
      nextAction.ifPresent(result::nextAction);
      error.ifPresent(result::error);
      result.obtainedTags(Set.copyOf(obtainedTags));
      resultData.ifPresent(result::resultData);
      internalResultData().ifPresent(result::internalResultData);
      result.metadata(Map.copyOf(metadata));
      // A copy of the attributes is passed rather than the stored instance.
      result.additionalAttributes(additionalAttributes.copy());
      return result;
   }
   
   @Override
   public String toString() {
      // Null entries are left out, so empty optionals and an empty tag set do not appear. Result
      // data is shown only by its class, and additional attributes by their loggable form.
      return MoreObjects.toStringHelper("StepResult")
            .add("type", type.name())
            .add("next action", nextAction.orElse(null))
            .add("error", error.orElse(null))
            .add("obtained tags", obtainedTags.isEmpty() ? null : Joiner.on(", ").join(obtainedTags))
            .add("resultData", resultData.map(Object::getClass).orElse(null))
            .add("metadata", metadata)
            .add("additionalAttributes", additionalAttributes.toLoggable())
            .omitNullValues()
            .toString();
   }
}
