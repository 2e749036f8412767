package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialTimeout;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.login.application.configuration.targetapp.AirlockGatewayRolesConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Generic implementation of the {@link WafCredentialProvider} interface that provides a WAF credential for each role
 * that the authenticated user is entitled to.
 * <p>
 * The timeouts of these credentials are by default based on the idle timeout and the lifetime of the role. However,
 * it can also be configured to use a {@link TimeoutProvider} to provide these timeouts. This then replaces the
 * roles' timeout settings.
 */
@LogicForConfig(AirlockGatewayRolesConfig.class)
@Builder
public class GenericWafCredentialProvider implements WafCredentialProvider {

    private final Provider<UserPrincipal> principal;
    private final RoleProvider roleProvider;
    private final Optional<TimeoutProvider> timeoutProvider;

    @Inject
    public GenericWafCredentialProvider(Provider<UserPrincipal> principal,
            RoleProvider roleProvider,
            Optional<TimeoutProvider> timeoutProvider) {
        this.principal = principal;
        this.roleProvider = roleProvider;
        this.timeoutProvider = timeoutProvider;
    }

    @Override
    public List<WafCredential> getCredentials() {
        // A principal without an identity yields no credentials, and the role provider is not
        // asked.
        if (principal.get().getIdentity().isEmpty()) {
            return List.of();
        }
        // One credential per role, in the order the role provider returns them. A configured
        // timeout provider replaces the roles' own timeouts, even when it returns no timeout.
        // Because orElse is evaluated eagerly, the role-based credential is built for every role
        // either way.
        return roleProvider.provideRoles(principal.get().getIdentity().get())
                           .stream()
                           .map(role -> timeoutProvider
                                   .map(p -> getWafCredentialsFromTimeoutProvider(role, p))
                                   .orElse(getWafCredentialForRole(role)))
                           .collect(Collectors.toList());
    }

    /**
     * Every role gets the same timeout from the provider; only the credential name differs between
     * roles.
     */
    private static WafCredential getWafCredentialsFromTimeoutProvider(Role role, TimeoutProvider timeoutProvider) {
        return new WafCredential(role.getRoleName(),
                                 timeoutProvider.getTimeout());
    }

    /**
     * Role timeouts are in seconds, so an idle timeout of 600 becomes a ten-minute duration. An
     * absent idle timeout or lifetime stays absent.
     */
    private static WafCredential getWafCredentialForRole(Role role) {
        return new WafCredential(role.getRoleName(),
                                 WafCredentialTimeout.wafCredentialTimeout(
                                         role.getIdleTimeout().map(Duration::ofSeconds).map(WafCredentialIdleTimeout::idleTimeout),
                                         role.getLifetime().map(Duration::ofSeconds).map(WafCredentialLifetime::lifetime)
                                 ));
    }
}
