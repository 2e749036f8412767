package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;

/**
 * Transient Data that flow execution is returning.
 * This data is not persisted but is available to steps that in general could
 * be performed one after another with this kind of way of passing information.
 * Result data is explicitly set in the factory and associated with one step.
 * <p>
 * {@code InternalStepResultData} is restricted to steps that are executed consecutively (it will be forgotten, as soon
 * as a call to a step is received, that doesn't return the same {@code InternalStepResultData} as its result data).
 * For persisted data, use {@link AdditionalAttributes}. Same restrictions apply here: Unencrypted persistence, only
 * to be used during active authentication process.<br>
 * Moreover, named attributes are persisted throughout a session and can be used by any step, whereas
 * internal step result data is only passed along subsequent steps (see above).
 */
public interface InternalStepResultData extends Mapifiable {

}
