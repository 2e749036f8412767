package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * Builder to create a new {@link StepResult}
 *
 * @see com.taldezo.iam.flow.api.application.exchange.StepResultConverter
 */
public interface StepResultBuilder {

    /**
     * @param stepResultType the result type of this step
     *
     * @see com.taldezo.iam.flow.api.domain.model.step.StepResult.StepResultType
     */
    StepResultBuilder type(StepResult.StepResultType stepResultType);

    /**
     * Allowed only on {@link StepResult}s of type {@code FAIL_GOTO} and {@code GOTO}.
     *
     * @param action to take next. {@code null} will be converted to an empty Optional.
     */
    StepResultBuilder nextAction(@Nullable StepAction action);

    /**
     * It allows setting a step error code. It should be <b><i>specific</i></b> for one concrete {@code FlowStep}.
     * They
     * should be able to track down and trace appropriate errors. Main flow engine is not interested in them
     * (it doesn't process or evaluate. in |that case) FlowMechanisms generally should be part of the families under
     * {@link com.taldezo.iam.flow.impl.domain.model.stepresult.mech} or
     * {@link com.taldezo.iam.flow.impl.domain.model.stepresult.tree} respectively.
     * Personalized error will typically be bound to a FlowMechanism accessible
     * under the structure {@code <FlowMechFmy>.<FlowMechanism>.<FlowMechError>} which supports at least a couple
     * of FlowMechError variants. Ultimately intention is to display the resulting exception class of the step exactly
     * in the same manner/ naming as the errorCode that the REST API returns to clients.
     * A {@code FlowStep} will typically be bound to a FlowMechFmy.
     *
     * @param error an error code identifying the type of error and allows client to react on different happenings
     */
    StepResultBuilder error(StepError error);

    /**
     * It allows granting tags.
     * a StepResult can grant multiple tags but all must be {@link Tag#isAction()}.<br>
     * <b>Note:</b> Tags associated to a step result are only returned to clients and committed to the session, if
     * the {@link StepResult} is of type {@link StepResult.StepResultType#STAY} or
     * {@link StepResult.StepResultType#SUCCESS}.
     * They are used to report pre-requisites that must be met before a step can execute properly in the future
     * or for successfully collected needed steps.<br>
     *
     * @param tags set of {@code Tag}s
     */
    StepResultBuilder obtainedTags(Set<Tag> tags);

    /**
     * It adds granted tags to current result
     *
     * @param tags collection of {@code Tag}s
     */
    StepResultBuilder addObtainedTags(Set<Tag> tags);

    /**
     * Add additional result data. The data can be of any type but will ultimately be exposed to clients.
     * In most cases by default it is just converted to a json structure and is propagated over the REST API.
     * This also allows a custom plain text representation to decouple internal security flows from the visible interface.
     */
    StepResultBuilder resultData(StepResultData resultData);

    /**
     * Erase any internal result data previously set to this builder.
     * <b>Note:</b> In most cases this may be a no-op method, but if internal result data was set to this step result
     * builder before, it unsets the internal result data, returning the builder instance to a state it was before
     * invoking {@link #internalResultData(InternalStepResultData)} on this builder instance.
     */
    StepResultBuilder withoutInternalResultData();

    /**
     * Internal attributes needed for the processing flow and are lost immediately after landing in clients
     * (wrapped state from a previous request).
     * In most cases default JSON representation used for rendering purposes is not offering all information
     * that is required as explicit state transferred back within a new request can be applied to the flow engine.
     * Internal state is only available in consecutively executed, potentially wrapping steps and will not
     * be available in subsequently executed steps, if return to client is required.
     */
    StepResultBuilder internalResultData(InternalStepResultData internalResultData);

    /**
     * Allows adding generic key-value data items to this result.
     */
    StepResultBuilder metadata(Map<String, Object> metadata);

    /**
     * Allows adding an item to the result metadata.
     */
    StepResultBuilder addMetadataItem(String key, Object value);

    /**
     * Allows adding custom attributes to this result.
     * Registered attributes are propagated through a flow's current {@link FlowSession} and can be used by
     * subsequent steps. Attributes are key-value collections with String keys.
     * Each key should be unique, otherwise it may be overridden from previous and future {@link StepResult}s.
     * This dynamically expands accessible attributes in a flow after an {@link StepResult.StepResultType#SUCCESS}.
     * Any additional attributes might be marked with flags interpreted. in a flavour specific way by
     * concrete {@code AuthMechanisms}, {@code Authenticators}, {@code TwoFactorAuthenticators}, etc.
     * <b> Default: {@link java.util.Collections#emptyMap()}. </b> Invoking this method multiple times is equivalent
     * to invoking it once with a map resulting from collecting all additional attributes added
     * with all invocations.
     * Attributes cannot then be removed by providing a new map.
     * @throws NullPointerException if {@code additionalAttributes} is {@code null}
     * @throws FailureException if {@code additionalAttributes} parameter contains an attribute
     *                          under the {@code CUSTOM_ATTRIBUTES_KEY} key
     *                          and the value under that key is either not a {@code Map},
     *                          or a {@code Map} containing other than String keys.
     */
    StepResultBuilder additionalAttributes(AdditionalAttributes additionalAttributes);

    /**
     * Adds a new attribute to additional attributes of this result.
     *
     * @param attribute the name of the attribute
     * @param value the value of the attribute
     */
    StepResultBuilder addAdditionalAttribute(String attribute, Object value);

    /**
     * Creates a new {@code StepResult} with the properties that were previously set through the invocation of methods
     * on this builder instance. Invoking this method multiple times will create multiple new {@code StepResult}
     * instances that don't share the same property instances.<br>
     *
     * @throws NullPointerException if {@code type} or {@code obtainedTags} was not provided to the builder
     * @throws IllegalArgumentException if this builder produces an invalid {@code StepResult} object,
     *          e.g. one that contains action tags but is not of type {@code StepResultType#SUCCESS}
     *          or {@code StepResultType#STAY}.
     *          Most other properties can be set in this builder even if the result type does
     *          not allow them, but will be removed when the final StepResult is created.
     */
    StepResult build();
}
