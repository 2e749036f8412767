package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;

/**
 * Data that flow execution is returning.
 * This data might be directly returned to clients or partially persisted
 * as flow state.
 * <p>
 * <b>Flow state is propagated in multiple ways, and there are different intended use cases for each of it:</b>
 * <ul>
 * <li>Step results can schedule accomplished tags structured in a hierarchical fashion
 * (pending: via {@link StepResult#obtainedTags()}</li>
 * <li>Finished steps with SUCCESS result can persist user or are extended by additional
 * generic flow attributes that can be used throughout a flow session
 * (pending: via {@link com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes})</li>
 * <li>StepResultData is generally returned to clients, but usually encrypted and persisted with the current
 * serialization mechanism (pending: to be changed to some non-persistent state)</li>
 * <li>{@link InternalStepResultData} is available to steps that in general could
 * be performed one after another with this kind of way of passing information, and does not persist anything</li>
 * </ul>
 *
 * Result data is explicitly set in the factory and associated with one step.
 */
public interface StepResultData extends Mapifiable {
}
