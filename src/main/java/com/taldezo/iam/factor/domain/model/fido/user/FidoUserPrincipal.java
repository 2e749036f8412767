/*
 * Links an IAM user ID to a FIDO user handle under one relying party, so getIamUsername is always
 * present and FidoUser.affectedUser reports the user ID. newFidoUser mints a fresh random handle
 * for a new registration, while fidoUser and the Lombok builder rebuild one from stored parts; all
 * three reach the private constructor, whose null checks apply to each argument.
 */
package com.taldezo.iam.factor.domain.model.fido.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
public class FidoUserPrincipal implements FidoUser {

    private UserId iamUserId;
    private FidoUserHandle userHandle;
    private FidoRelyingPartyId relyingPartyId;

    @Builder
    private FidoUserPrincipal(@NonNull final FidoRelyingPartyId relyingPartyId, @NonNull final UserId iamUserId, @NonNull final FidoUserHandle userHandle) {
        this.iamUserId = iamUserId;
        this.userHandle = userHandle;
        this.relyingPartyId = relyingPartyId;
    }

    public static FidoUserPrincipal newFidoUser(final FidoRelyingPartyId relyingPartyId, final UserId iamUserId) {
        return new FidoUserPrincipal(relyingPartyId, iamUserId, FidoUserHandle.newUserHandle());
    }

    public static FidoUserPrincipal fidoUser(final FidoRelyingPartyId relyingPartyId, final UserId iamUserId, final FidoUserHandle userHandle) {
        return new FidoUserPrincipal(relyingPartyId, iamUserId, userHandle);
    }

    @Override
    public Optional<UserId> getIamUsername() {
        return Optional.of(iamUserId);
    }

}
