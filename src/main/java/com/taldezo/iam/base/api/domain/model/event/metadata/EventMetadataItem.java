/*
 * Pairs a metadata item type with its string value.
 */
package com.taldezo.iam.base.api.domain.model.event.metadata;

public interface EventMetadataItem {
	EventMetadataItemType type();

	String value();
}
