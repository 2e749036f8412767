/*
 * Singleton event source standing for an unknown origin; the private constructor leaves the static
 * instance as the only one created, and it prints as <unknown>.
 */
package com.taldezo.iam.base.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;

public final class UnknownEventSource implements EventSource {

    private static final UnknownEventSource UNKNOWN_EVENT_SOURCE = new UnknownEventSource();

    private UnknownEventSource() {
    }

    public static UnknownEventSource unknownEventSource() {
        return UNKNOWN_EVENT_SOURCE;
    }

    @Override
    public String toString() {
        return "<unknown>";
    }
}
