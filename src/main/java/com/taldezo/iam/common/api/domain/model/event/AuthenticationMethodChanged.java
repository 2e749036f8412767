/*
 * User event carrying the active and previous authentication methods, each optional so that either
 * side may be absent.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;

import java.util.Optional;

public interface AuthenticationMethodChanged extends UserEvent {

  Optional<AuthenticationMethod> activeAuthenticationMethod();

  Optional<AuthenticationMethod> previousAuthenticationMethod();
}
