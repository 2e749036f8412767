package com.taldezo.iam.common.api.domain.model.user.transformation;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

/**
 * Maps a provided username to a UserId. Implementations may ignore the input entirely, as the
 * account-linking transformation does.
 */
public interface UsernameTransformation {

    /**
     * Returns an implementation of an identity transformation, i.e.,
     * an implementation that returns the user name as given in the
     * {@linkplain ProvidedUsername}.
     *
     * @return identity transformation
     */
    static UsernameTransformation identity() {
        return new UsernameTransformation() {
            @Override
            public UserId transform(final ProvidedUsername providedUsername) {
                // The provided value becomes the user id unchanged.
                return UserId.userId(providedUsername.getValue());
            }

            @Override
            public UsernameTransformation chainWith(final UsernameTransformation chainedTransformation) {
                // Identity applied first changes nothing, so chaining onto it yields the second
                // transformation itself.
                return chainedTransformation;
            }
        };
    }

    /**
     * Transforms a username into a {@linkplain UserId}.
     *
     * @param providedUsername given username
     * @return transformed user name
     */
    UserId transform(ProvidedUsername providedUsername);

    /**
     * Chains two transformations. This transformation will be applied first.
     *
     * @param chainedTransformation a "second" transformation
     * @return chained transformation
     */
    UsernameTransformation chainWith(UsernameTransformation chainedTransformation);

}
