/*
 * Base for user events that concern one authentication method. It passes the creation data,
 * display name and user id up to AbstractUserEvent, keeps the method, and returns it from
 * authenticationMethod().
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceEvent;

import jakarta.annotation.Nonnull;

import lombok.NonNull;

public abstract class AbstractAuthenticationDeviceEvent extends AbstractUserEvent implements AuthenticationDeviceEvent {

	@NonNull
	private final AuthenticationMethod authenticationMethod;

	public AbstractAuthenticationDeviceEvent(
			EventCreationData eventCreationData,
			String displayName,
			UserId userId,
			@Nonnull AuthenticationMethod authenticationMethod) {
		// The superclass constructor must run first, so the method can only be stored after it.
		super(eventCreationData, displayName, userId);
		this.authenticationMethod = authenticationMethod;
	}

	@Override
	public AuthenticationMethod authenticationMethod() {
		return this.authenticationMethod;
	}
}
