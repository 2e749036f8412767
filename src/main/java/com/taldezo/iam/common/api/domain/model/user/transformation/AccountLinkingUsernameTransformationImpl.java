package com.taldezo.iam.common.api.domain.model.user.transformation;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

/**
 * Provides information about the user that should be linked to the provided username
 */
public record AccountLinkingUsernameTransformationImpl(UserId userId) implements UsernameTransformation {

    @Override
    public UserId transform(final ProvidedUsername providedUsername) {
        // The provided username is ignored; every input maps to the userId given at construction.
        return this.userId;
    }

    @Override
    public UsernameTransformation chainWith(final UsernameTransformation chainedTransformation) {
        // The chained transformation is discarded, so the fixed userId always wins whatever
        // username is provided.
        return this;
    }

}
