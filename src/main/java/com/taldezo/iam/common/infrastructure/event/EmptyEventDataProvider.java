/*
 * Supplies no custom data for any event: every call returns the shared immutable empty map,
 * whatever the event.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;

import java.util.Collections;
import java.util.Map;

public final class EmptyEventDataProvider implements CustomEventDataProvider {

    @Override
    public Map<String, Object> provideCustomData(DomainEvent event) {
        return Collections.emptyMap();
    }
}
