/*
 * Issues a single WAF credential when the current user holds a configured role, and none
 * otherwise. On each call, getCredentials reads the user's roles through the injected principal
 * provider and parses the configured role name with Role.parseRole. If the user holds that role,
 * it builds the credential. The credential takes the configured name or else the role name, and
 * its timeouts come straight from configuration with no per-user source.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialTimeout;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.login.application.configuration.targetapp.UserRoleWafCredentialProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * {@link WafCredentialProvider} implementation which creates <em>one</em> {@link
 * WafCredential} if the user has the configured role.
 */
@LogicForConfig(UserRoleWafCredentialProviderConfig.class)
public final class UserRoleWafCredentialProvider implements WafCredentialProvider {

    /**
     * Same default-filled builder pattern as the tag provider, but with ordinary getX getters and
     * no flag to ignore timeouts.
     */
    @Getter
    @AllArgsConstructor
    @Builder(toBuilder = true, builderMethodName = "")
    public static final class UserRoleWafCredentialProviderConfiguration {

        private final String userRoleName;

        private final Optional<String> wafCredentialName;
        private final Optional<WafCredentialLifetime> lifetime;
        private final Optional<WafCredentialIdleTimeout> idleTimeout;

        /**
         * Defaults: no credential name, no lifetime and no idle timeout.
         */
        private UserRoleWafCredentialProviderConfiguration(final String userRoleName) {
            this.userRoleName = userRoleName;
            this.wafCredentialName = Optional.empty();
            this.lifetime = Optional.empty();
            this.idleTimeout = Optional.empty();
        }

        public static UserRoleWafCredentialProviderConfigurationBuilder
        builder(final String userRoleName) {

            return new UserRoleWafCredentialProviderConfiguration(userRoleName).toBuilder();
        }

    }

    private final UserRoleWafCredentialProviderConfiguration config;

    /**
     * A Provider, so the principal is resolved when get() is called at credential time, not fixed
     * at construction.
     */
    private final Provider<UserPrincipal> principal;

    @Inject
    public UserRoleWafCredentialProvider(
        UserRoleWafCredentialProviderConfiguration config,
        Provider<UserPrincipal> principal) {

        this.config = config;
        this.principal = principal;
    }

    @Override
    public List<WafCredential> getCredentials() {
        final Set<Role> userRoles = principal.get().user().getRoles();

        // The role name is parsed on every call; the match relies on Role equality inside the role
        // set.
        final Role userRole = Role.parseRole(config.getUserRoleName());

        if (userRoles.contains(userRole)) {
            // Example: for role "admin" with no credential name configured, the credential is
            // named "admin" and carries only the configured timeouts.
            return List.of(WafCredential
                .builder(config.getWafCredentialName().orElse(config.getUserRoleName()))
                .credentialTimeout(WafCredentialTimeout.wafCredentialTimeout(config.getIdleTimeout(),
                    config.getLifetime()))
                .build());
        }

        // An immutable empty list tells callers that the user lacks the role.
        return List.of();
    }

}
