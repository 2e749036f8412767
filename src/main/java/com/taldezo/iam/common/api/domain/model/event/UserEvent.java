/*
 * Domain event base for the user events here, adding the UserId of the affected user.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface UserEvent extends DomainEvent {

  UserId userId();
}
