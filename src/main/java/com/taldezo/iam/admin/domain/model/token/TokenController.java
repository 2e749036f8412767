/*
 * Declares the contract for a token controller, which exposes a configured authentication method
 * id and a string id, plus a nested lookup that resolves controllers by string id.
 */
package com.taldezo.iam.admin.domain.model.token;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Optional;

/**
 * Class handling the behavior of a chosen token, e.g. user notification, authentication ..
 */

public interface TokenController {

    /**
     * Retained at runtime and limited to fields, so reflection can find the marked field while the
     * program runs.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    @interface TokenControllerId {
    }

    AuthenticationMethods.AuthenticationMethodId getConfiguredId();

    String getTokenControllerId();

    /**
     * The caller picks the result type T, and the lookup returns empty when no controller matches
     * the id.
     */
    interface TokenControllers {
        <T extends TokenController> Optional<T> ofId(String id);
    }
}
