/*
 * Converts a flow attribute repository to and from a list of mapified values, passing each
 * attribute to the injected Mapifier. mapify keeps the order of the repository's values. demapify
 * builds a new DefaultFlowAttributeRepository and adds each demapified entry to it as a
 * FlowAttribute.
 */
package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttribute;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.domain.service.session.DefaultFlowAttributeRepository;
import com.taldezo.iam.flow.shared.domain.model.session.FlowAttributeRepositoryMapifier;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

public final class FlowAttributeRepositoryMapifierImpl implements FlowAttributeRepositoryMapifier {

	private final Provider<Mapifier> mapifier;

	@Inject
	public FlowAttributeRepositoryMapifierImpl(
			final Provider<Mapifier> mapifier
	) {
		this.mapifier = mapifier;
	}

	@Override
	public List<MapifiedValues> mapify(final FlowAttributeRepository flowAttributeRepository) {
		return flowAttributeRepository.values()
				.toList()
				.stream()
				.map(this.mapifier.get()::mapify)
				.toList();
	}

	@Override
	public FlowAttributeRepository demapify(final List<MapifiedValues> mapifiedAttributes) {
		final DefaultFlowAttributeRepository flowAttributeRepository = new DefaultFlowAttributeRepository();

		// Here the provider is queried once per element; the cast throws ClassCastException if an
		// entry does not demapify to a FlowAttribute, and entries are added through
		// putOrMergeAttribute in list order.
		mapifiedAttributes.forEach(mapifiedAttribute -> flowAttributeRepository.putOrMergeAttribute((FlowAttribute) this.mapifier.get().demapify(mapifiedAttribute)));

		return flowAttributeRepository;
	}
}
