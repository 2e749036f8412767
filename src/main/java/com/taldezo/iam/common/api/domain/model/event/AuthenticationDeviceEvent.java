/*
 * User event that also names the authentication method the device event concerns.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;

public interface AuthenticationDeviceEvent extends UserEvent {

  AuthenticationMethod authenticationMethod();
}
