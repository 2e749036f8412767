/*
 * Names a kind of event through a single name accessor.
 */
package com.taldezo.iam.base.api.domain.model.event;

public interface EventType {
	String name();
}
