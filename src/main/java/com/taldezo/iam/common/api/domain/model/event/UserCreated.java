/*
 * User event that also carries the new user's ContextData.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;

public interface UserCreated extends UserEvent {
  ContextData contextData();
}
