package com.taldezo.iam.common.api.domain.model.password;

/**
 * Exposes only the encoded form, never the clear password.
 */
public interface Password {

    /**
     * Get the encoded password
     *
     * @return the hash of the password.
     */
    String getValue();
}
