package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;

import java.util.List;

/**
 * Implementations define the list layout; demapify accepts only lists produced by mapify of the
 * same implementation, so both sides must change together.
 */
public interface FlowAttributeRepositoryMapifier {

	/**
	 * Creates a mapified representation of the given flow attribute repository.
	 * 
	 * @param attributeRepository The attribute repository to mapify. Must not be {@code null}.
	 * 
	 * @return A list with the mapified single-flow values and multi-flow values, also
	 *         collected in list. Never {@code null}.
	 */
	public List<MapifiedValues> mapify(FlowAttributeRepository attributeRepository);

	/**
	 * Creates a {@link FlowAttributeRepository} using the given values.
	 * 
	 * @param flowAttributeValues The mapified values that result from
	 *        {@link #mapify(FlowAttributeRepository)}. Must not be {@code null}.
	 * 
	 * @return A new {@link FlowAttributeRepository} instance populated with the given
	 *         values. Never {@code null}.
	 */
	public FlowAttributeRepository demapify(List<MapifiedValues> flowAttributeValues);

}
