/*
 * Produces the creation data used when constructing a new event.
 */
package com.taldezo.iam.base.infrastructure.event.factory;

import com.taldezo.iam.base.domain.model.event.EventCreationData;

public interface EventCreationDataFactory {
    EventCreationData newEventCreationData();
}
