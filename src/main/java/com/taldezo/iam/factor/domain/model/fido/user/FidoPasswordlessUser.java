/*
 * Represents a FIDO user known only by relying party and user handle, with no linked IAM account,
 * so getIamUsername is always empty and FidoUser.affectedUser falls back to describing the handle.
 * Instances come only from the static factory, which passes through the null-checked private
 * constructor.
 */
package com.taldezo.iam.factor.domain.model.fido.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import java.util.Optional;

import lombok.NonNull;
import lombok.Value;

@Value
public class FidoPasswordlessUser implements FidoUser {

    private FidoRelyingPartyId relyingPartyId;
    private FidoUserHandle userHandle;

    private FidoPasswordlessUser(@NonNull final FidoRelyingPartyId relyingPartyId, @NonNull final FidoUserHandle userHandle){
        this.userHandle = userHandle;
        this.relyingPartyId = relyingPartyId;
    }

    public static FidoPasswordlessUser fidoPasswordlessUser(
            final FidoRelyingPartyId relyingPartyId,
            final FidoUserHandle userHandle) {
        return new FidoPasswordlessUser(relyingPartyId, userHandle);
    }

    @Override
    public Optional<UserId> getIamUsername() {
        return Optional.empty();
    }

}
