/*
 * Supplies UserPassword objects for users whose passwords are held in Active Directory, and
 * LogicForConfig selects it for ActiveDirectoryPasswordRepositoryConfig. Each call to
 * getUserPassword builds a new LdapUserPassword bound to the given user. It wraps the configured
 * connector in a fresh ActiveDirectoryFacade and passes on the principal service and the
 * configured allowed password validity duration.
 */
package com.taldezo.iam.common.domain.model.password.repository.ldap;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.configuration.password.repository.ActiveDirectoryPasswordRepositoryConfig;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.ldap.LdapUserPassword;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;

import jakarta.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Builder;

@AllArgsConstructor(onConstructor_ = @Inject)
@Builder
@LogicForConfig(ActiveDirectoryPasswordRepositoryConfig.class)
public class ActiveDirectoryPasswordRepository implements UserPasswordRepository {

  private final UserPrincipalService userPrincipalService;
  private final ActiveDirectoryPasswordRepositoryConfig config;

  @Override
  public UserPassword getUserPassword(UserIdentity userId) {
    return LdapUserPassword.builder()
        .userId(userId)
        .ldap(new ActiveDirectoryFacade(config.getConnector()))
        .userPrincipalService(userPrincipalService)
        .allowedPasswordValidityDuration(config.getAllowedPasswordValidityDuration()).build();
  }
}
