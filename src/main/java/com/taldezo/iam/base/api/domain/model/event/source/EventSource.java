/*
 * Marker type for where an event came from; it declares no members.
 */
package com.taldezo.iam.base.api.domain.model.event.source;

public interface EventSource {}
