/*
 * Supplies one fixed WAF credential timeout built from an injected optional idle timeout and
 * optional lifetime. Each call to getTimeout combines the same two stored values, so every role
 * that uses this provider gets identical timeouts.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialTimeout;
import com.taldezo.iam.login.application.configuration.targetapp.StaticTimeoutProviderConfig;

import jakarta.inject.Inject;

import lombok.Getter;

import java.util.Optional;

/**
 * Provides the same {@link WafCredentialIdleTimeout idleTimeout} and {@link WafCredentialLifetime lifetime} for all
 * WAF credentials for all roles.
 */
@LogicForConfig(StaticTimeoutProviderConfig.class)
@Getter
public class StaticTimeoutProvider implements TimeoutProvider {

    private final Optional<WafCredentialIdleTimeout> idleTimeout;
    private final Optional<WafCredentialLifetime> lifeTime;

    @Inject
    public StaticTimeoutProvider(Optional<WafCredentialIdleTimeout> idleTimeout, Optional<WafCredentialLifetime> lifeTime) {
        this.idleTimeout = idleTimeout;
        this.lifeTime = lifeTime;
    }

    @Override
    public Optional<WafCredentialTimeout> getTimeout() {
        // Both optionals are passed on exactly as given, so how an empty idle timeout, an empty
        // lifetime or both are represented is decided by wafCredentialTimeout.
        return WafCredentialTimeout.wafCredentialTimeout(idleTimeout, lifeTime);
    }
}
