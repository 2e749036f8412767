package com.taldezo.iam.core.misc.authen;

/**
 * An {@link IakProvider} is a component that can be used to generate a new one-time code, which can be verified
 * using an {@link IakVerifier}.
 *
 */
public interface IakProvider {

    /**
     * Generates a new one-time code for the given user.
     *
     * @param user
     *            user to generate the secret code for
     * @return the generated secret code
     * @throws IakException
     *             if a code can not be generated.
     */
    String generateIak(String user) throws IakException;
}
