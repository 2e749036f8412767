package com.taldezo.iam.factor.domain.model.fido.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import java.util.Optional;

/**
 * Common view of a FIDO user. Implementations differ only in whether an IAM user is linked.
 */
public interface FidoUser {

    FidoUserHandle getUserHandle();

    Optional<UserId> getIamUsername();

    FidoRelyingPartyId getRelyingPartyId();

    /**
     * @return the user ID of the IAM user if present, otherwise a description of the user handle
     */
    default String affectedUser() {
        // A present username wins. The handle description is the fallback, though the fallback
        // string is built in either case.
        return getIamUsername()
            .map(UserId::getValue)
            .orElse(String.format("FIDO user handle '%s'", getUserHandle().toString()));
    }

    @Override
    String toString();

}
