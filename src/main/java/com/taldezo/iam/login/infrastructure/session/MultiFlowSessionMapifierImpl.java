/*
 * Converts multi-flow sessions to and from a MapifiedValues map with four keys: config hashes as a
 * list of ints, the number of completed flows, the type name and the current flow id as a string.
 * Only GenericMultiFlowSession can be mapified, and any other implementation raises
 * FailureException. Demapifying always builds a GenericMultiFlowSession. The two directions must
 * therefore agree on keys and encodings.
 */
package com.taldezo.iam.login.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.session.GenericMultiFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowSessionMapifier;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import jakarta.inject.Inject;

import java.util.List;

public final class MultiFlowSessionMapifierImpl implements MultiFlowSessionMapifier {

	/**
	 * These keys are shared by both directions; renaming one means values written under the old
	 * key are no longer read back.
	 */
	private static final String CONFIG_HASHES_KEY = "configHashes";
	private static final String FLOW_ID_KEY = "flowId";
	private static final String MULTI_FLOW_TYPE_KEY = "type";
	private static final String NUM_COMPLETED_KEY = "numCompleted";

	@Inject
	public MultiFlowSessionMapifierImpl() {}

	@Override
	public MapifiedValues mapifyMultiFlowSession(final MultiFlowSession multiFlowSession) {
		if(multiFlowSession instanceof GenericMultiFlowSession) {
			final GenericMultiFlowSession session = (GenericMultiFlowSession) multiFlowSession;
			// Each FlowConfigHash is reduced to its int hash code, so the map holds only plain
			// values.
			final List<Integer> hashes = session.getConfigHashes().stream()
					.map(MultiFlowSessionMapifierImpl::serializeFlowConfigHash)
					.toList();
			return MapifiedValuesBuilder.mapifiedValues().put(CONFIG_HASHES_KEY, hashes)
					.put(NUM_COMPLETED_KEY, session.getNumFlowsCompleted())
					.put(MULTI_FLOW_TYPE_KEY, serializeMultiFlowType(multiFlowSession.getType()))
					.put(FLOW_ID_KEY, serializeFlowId(session))
					.build();
		} else {
			// The message names the concrete class, quoted, to show which implementation was
			// rejected.
			throw new FailureException("Unknown " + MultiFlowSession.class.getSimpleName() + " implementation: " + LogUtil.quote(multiFlowSession.getClass().getName()));
		}
	}

	@Override
	public MultiFlowSession demapifyMultiFlowSession(final MapifiedValues mapifiedValues) {
		// Arguments follow the constructor order of hashes, type, flow id and count; the count is
		// passed through get without conversion, unlike the other three.
		return new GenericMultiFlowSession(
				mapifiedValues.simpleValue(CONFIG_HASHES_KEY, MultiFlowSessionMapifierImpl::deserializeFlowConfigHashes),
				mapifiedValues.simpleValue(MULTI_FLOW_TYPE_KEY, MultiFlowSessionMapifierImpl::deserializeMultiFlowType),
				mapifiedValues.simpleValue(FLOW_ID_KEY, MultiFlowSessionMapifierImpl::deserializeFlowId),
				mapifiedValues.get(NUM_COMPLETED_KEY)
		);
	}

	private static String serializeMultiFlowType(final MultiFlowType multiFlowType) {
		return multiFlowType.name();
	}

	/**
	 * Only names of KnownMultiFlowType constants can be read back; valueOf throws
	 * IllegalArgumentException for any other name.
	 */
	private static MultiFlowType deserializeMultiFlowType(final Object multiFlowType) {
		return KnownMultiFlowType.valueOf((String) multiFlowType);
	}

	/**
	 * The resulting string is handed back to the FlowId constructor in deserializeFlowId.
	 */
	private static String serializeFlowId(final GenericMultiFlowSession multiFlowSession) {
		return multiFlowSession.getCurrentFlowId().toString();
	}

	private static FlowId deserializeFlowId(final Object flowId) {
		return new FlowId((String) flowId);
	}

	private static int serializeFlowConfigHash(final FlowConfigHash flowConfigHash) {
		return flowConfigHash.getFlowConfigHashCode();
	}

	private static FlowConfigHash deserializeFlowConfigHash(final Object flowConfigHash) {
		// The stored value must be an Integer; any other numeric type fails the cast with
		// ClassCastException.
		return FlowConfigHash.of((Integer) flowConfigHash);
	}

	/**
	 * Each list element passes through deserializeFlowConfigHash, so one non-Integer entry fails
	 * the whole list.
	 */
	private static List<FlowConfigHash> deserializeFlowConfigHashes(final Object optionalFlowConfigHashes) {
		return ((List<?>) optionalFlowConfigHashes).stream()
				.map(MultiFlowSessionMapifierImpl::deserializeFlowConfigHash)
				.toList();
	}

}
