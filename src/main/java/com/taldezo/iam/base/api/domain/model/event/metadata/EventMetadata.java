/*
 * Holds the metadata items of an event and looks one up by its item type.
 */
package com.taldezo.iam.base.api.domain.model.event.metadata;

import java.util.Collection;
import java.util.Optional;

public interface EventMetadata {

	Collection<EventMetadataItem> items();

	Optional<EventMetadataItem> item(final EventMetadataItemType type);
}
