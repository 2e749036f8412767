package com.taldezo.iam.login.app.infrastructure.request;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * A very simple bean used for injecting the current response to services.
 * These services can then tweak the response.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class ResponseContext {

    @Getter
    private HttpServletResponse response;

    @Inject
    public ResponseContext(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * Each call of the provider wraps the same response, so every ResponseContext from it changes
     * one shared response object.
     */
    public static Provider<ResponseContext> toProvider(HttpServletResponse response) {
        return () -> new ResponseContext(response);
    }
}
