/*
 * Event types the login app defines itself, currently a single constant.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;

public enum LoginEventTypes implements EventType {
    AUTHENTICATION_FLOW_SUCCESSFULLY_COMPLETED;
}
