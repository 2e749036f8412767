package com.taldezo.iam.common.domain.model.session;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Read-only data about the IAM session.
 *
 * @param initialContext initial {@link ConfigurationContext}, if present
 * @param sessionId session ID, as {@link Supplier}
 */
public record ReadOnlyIamSessionData(Optional<ConfigurationContext> initialContext, Supplier<SessionId> sessionId,
        Optional<ReadOnlyUserSessionData> userSession, boolean lockAcquired) {};
