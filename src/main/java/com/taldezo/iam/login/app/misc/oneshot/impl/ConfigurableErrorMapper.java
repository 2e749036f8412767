/*
 * Maps one-shot request failures to configured ErrorBehavior objects and runs the chosen behavior
 * against the servlet response. A missing credential and a denied access each have one fixed
 * behavior. Authentication failures are looked up by the name of their type in a map, and fall
 * back to a default behavior when no key matches.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.login.app.misc.oneshot.ErrorBehavior;
import com.taldezo.iam.login.app.misc.oneshot.ErrorMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.Strings;

/**
 * Defines the behavior that should be executed in case of specific error cases during a one shot request.
 *
 */
public class ConfigurableErrorMapper implements ErrorMapper {

    //the error behaviors must not be null.

    private final ErrorBehavior credentialNotFoundBehavior;
    private final ErrorBehavior defaultAuthErrorBehavior;
    private final ImmutableMap<String, ErrorBehavior> authErrorBehaviors;
    private final ErrorBehavior userHasNotAccess;

    public ConfigurableErrorMapper(ErrorBehavior credentialNotFoundBehavior,
                                   Map<String, ErrorBehavior> authErrorBehaviors,
                                   ErrorBehavior defaultAuthErrorBehavior,
                                   ErrorBehavior userHasNotAccess)
    {
        this.credentialNotFoundBehavior = Preconditions.checkNotNull(credentialNotFoundBehavior);
        this.defaultAuthErrorBehavior = Preconditions.checkNotNull(defaultAuthErrorBehavior);
        // Copied into an ImmutableMap, so later changes to the caller's map have no effect here,
        // and ImmutableMap.copyOf rejects null keys and values.
        this.authErrorBehaviors = ImmutableMap.copyOf(authErrorBehaviors);
        this.userHasNotAccess = Preconditions.checkNotNull(userHasNotAccess);
    }


    @Override
    public void credentialNotExtractable(HttpServletResponse resp){
        credentialNotFoundBehavior.execute(resp);
    }

    @Override
    public void authenticationError(HttpServletResponse resp, AuthenticationFailed reason) {
        getAuthErrorBehavior(reason).execute(resp);
    }

    /**
     * Resolution order is an exact name match first, then the default, so a failure type with no
     * entry still gets a behavior.
     */
    private ErrorBehavior getAuthErrorBehavior(AuthenticationFailed reason) {
        Optional<ErrorBehavior> matchingBehavior = getBehaviorBasedOnErrorType(reason);
        return matchingBehavior.orElse(defaultAuthErrorBehavior);
    }

    /**
     * Keys are compared case-sensitively with err.getType().getName(), so key "Locked" matches
     * only a type named exactly "Locked", not "locked"; the first matching entry wins.
     */
    private Optional<ErrorBehavior> getBehaviorBasedOnErrorType(AuthenticationFailed err) {
        for (Map.Entry<String, ErrorBehavior> authErrorBehavior : authErrorBehaviors.entrySet()) {
            if (Strings.CS.equals(authErrorBehavior.getKey(), err.getType().getName())) {
                return Optional.of(authErrorBehavior.getValue());
            }
        }
        return Optional.empty();
    }

    @Override
    public void userHasNoAccess(HttpServletResponse resp){
        userHasNotAccess.execute(resp);
    }

}
