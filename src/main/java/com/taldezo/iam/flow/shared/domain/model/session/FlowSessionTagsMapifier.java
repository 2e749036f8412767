package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.domain.model.tag.FlowSessionTags;

/**
 * demapify accepts only the layout produced by mapify of the same implementation, so both must
 * change together.
 */
public interface FlowSessionTagsMapifier {

	/**
	 * Create a mapified representation of the given {@link FlowSessionTags}.
	 *
	 * @return A new {@link MapifiedValues} instance representing {@code flowSessionTags}.
	 */
	MapifiedValues mapify(FlowSessionTags flowSessionTags);

	/**
	 * Create {@link FlowSessionTags} from the given mapified representation.
	 *
	 * @return The deserialized flow session tags.
	 */
	FlowSessionTags demapify(MapifiedValues demapifiableValues);

}
