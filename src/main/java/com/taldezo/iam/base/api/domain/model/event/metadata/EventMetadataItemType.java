/*
 * Marker type for kinds of metadata item; it declares no members.
 */
package com.taldezo.iam.base.api.domain.model.event.metadata;

public interface EventMetadataItemType {
}
