package com.taldezo.iam.common.api.domain.model.claims;

/**
 * Represents a claim that a authenticator can verify.
 * <p>
 * Authenticators might be able to verify the presence of several claims (and their values).
 * <p>
 * Examples of claims that authenticators can verify:
 * <ul>
 * <li>email address (value is String)</li>
 * <li>phone number (value is String)</li>
 * </ul>
 *
 * @param <T>
 *            type of the claim values
 */
public interface Claim<T extends ClaimValue> {

    /**
     * Return the name of the claim.
     * <p>
     * Name should be a unique identifier (across authenticators).
     *
     * @return the name of the claim.
     */
    String name();

    /**
     *
     * @return Returns the value of the claim.
     */
    T value();

}
