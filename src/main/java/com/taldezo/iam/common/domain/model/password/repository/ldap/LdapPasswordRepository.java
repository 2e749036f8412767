/*
 * Supplies UserPassword objects for users whose passwords are held in a generic LDAP directory,
 * and LogicForConfig selects it for LdapPasswordRepositoryConfig. Each getUserPassword call builds
 * a new LdapUserPassword for the given user around a fresh NativeLdapFacade over the configured
 * connector. It also passes the principal service and the configured allowed password validity
 * duration.
 */
package com.taldezo.iam.common.domain.model.password.repository.ldap;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.configuration.password.repository.LdapPasswordRepositoryConfig;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.ldap.LdapUserPassword;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;

import jakarta.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Builder;

@AllArgsConstructor(onConstructor_ = @Inject)
@Builder
@LogicForConfig(LdapPasswordRepositoryConfig.class)
public class LdapPasswordRepository implements UserPasswordRepository {

  private final LdapPasswordRepositoryConfig config;
  private final UserPrincipalService userPrincipalService;

  @Override
  public UserPassword getUserPassword(UserIdentity userId) {
    return LdapUserPassword.builder()
        .userId(userId)
        .userPrincipalService(userPrincipalService)
        .ldap(new NativeLdapFacade(config.getConnector()))
        .allowedPasswordValidityDuration(config.getAllowedPasswordValidityDuration()).build();
  }
}
