package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;

import jakarta.annotation.Nullable;

/**
 * Publishes a change of a user's active authentication method; either the previous or the active
 * method may be null.
 */
public interface AuthenticationMethodChangedEventFactory {

	void publishAuthenticationMethodChanged(UserId userId,
			@Nullable AuthenticationMethod previousAuthenticationMethod,
			@Nullable AuthenticationMethod activeAuthenticationMethod);

}
