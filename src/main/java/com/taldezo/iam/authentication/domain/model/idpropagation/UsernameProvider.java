/*
 * Contract for deriving a username from a user identity, with the implementation chosen through
 * UsernameProviderConfig; an empty Optional means no username.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.authentication.application.configuration.idpropagation.UsernameProviderConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Optional;

@LogicForConfig(UsernameProviderConfig.class)
public interface UsernameProvider {

  Optional<String> provideUsername(UserIdentity userId);
}
