/*
 * Converts tags to and from mapified values, the two methods being inverse directions.
 */
package com.taldezo.iam.flow.shared.domain.service.tag;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

/** De/-mapifies {@link Tag} instances. */
public interface TagMapifier {
    MapifiedValues mapifyTag(Tag tag);

    /**
     * Rebuilds a tag from values in the shape that mapifyTag produces.
     */
    Tag demapifyTag(MapifiedValues mapifiedValues);
}
