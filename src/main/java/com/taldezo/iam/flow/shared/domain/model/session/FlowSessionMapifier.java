package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;

/**
 * All three methods share one mapified layout owned by the implementation; the inputs of
 * demapifyFlowSession and containsActiveFlowSession must come from mapifyFlowSession of that
 * implementation.
 */
public interface FlowSessionMapifier {

	/**
	 * Mapifies the given {@link FlowSessionImpl} into a {@link MapifiedValues} object.
	 *
	 * @return MapifiedValues A mapified {@link FlowSessionImpl} object.
	 */
	MapifiedValues mapifyFlowSession(InternalFlowSession flowSession);

	/**
	 * Construct a new {@link FlowSessionImpl} with the given values.
	 *
	 * @param toDemapify Values produced by
	 * {@link #mapifyFlowSession(InternalFlowSession)}.
	 *
	 * @return FlowSessionImpl A new {@link FlowSessionImpl} initialized as described by
	 * the given values.
	 */
	InternalFlowSession demapifyFlowSession(MapifiedValues toDemapify);

	/**
	 * Checks using the mapified representation of this object whether it contains an
	 * active flow session.
	 *
	 * @param values The mapified values created by
	 * {@link #mapifyFlowSession(InternalFlowSession)}.
	 *
	 * @return {@code true} if {@code values} contains an active flow session,
	 * {@code false} otherwise.
	 */
	boolean containsActiveFlowSession(MapifiedValues values);
}
