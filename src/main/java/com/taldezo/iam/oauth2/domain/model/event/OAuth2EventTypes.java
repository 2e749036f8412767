/*
 * Adds OAuth2 event types to the shared EventType contract.
 */
package com.taldezo.iam.oauth2.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;

public enum OAuth2EventTypes implements EventType
{
	OAUTH2_USER_CONSENT
}
