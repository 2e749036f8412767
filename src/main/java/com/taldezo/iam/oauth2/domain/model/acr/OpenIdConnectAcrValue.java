/*
 * Wraps an ACR value name in a record; a null name throws NullPointerException through Lombok's
 * NonNull check.
 */
package com.taldezo.iam.oauth2.domain.model.acr;

import lombok.NonNull;

/**
 * An OpenID Connect Authentication Context Class Reference value, as requested in acr_values and
 * returned in the "acr" claim. Two values are equal when their names are equal.
 */
public record OpenIdConnectAcrValue(@NonNull String name) {

    /**
     * Shorthand for the constructor, with the same null check.
     */
    public static OpenIdConnectAcrValue of(String name) {
        return new OpenIdConnectAcrValue(name);
    }
}
