/*
 * Converts a FidoUserPrincipal to and from MapifiedValues under three fixed keys, storing the user
 * ID and relying party ID as their string values and the handle as base64url text.
 */
package com.taldezo.iam.factor.domain.model.fido.user;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

public class FidoUserPrincipalMapifier {

    private static final String ID_KEY = "id";
    private static final String HANDLE_KEY = "handle";
    private static final String RELYING_PARTY_ID_KEY = "relyingPartyId";

    public static MapifiedValues mapifyFidoUserPrincipal(FidoUserPrincipal fidoUser) {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(ID_KEY, fidoUser.getIamUserId().getValue())
                .put(HANDLE_KEY, fidoUser.getUserHandle().getHandle().base64Url())
                .put(RELYING_PARTY_ID_KEY, fidoUser.getRelyingPartyId().getId())
                .build();
    }

    /**
     * Expects the values written by mapifyFidoUserPrincipal: each entry is cast to String, so a
     * non-string value throws ClassCastException, and the handle is decoded through the length
     * check again, failing unless it holds 27 bytes.
     */
    public static FidoUserPrincipal demapifyFidoUserPrincipal(MapifiedValues values) {
        return FidoUserPrincipal.fidoUser(
                FidoRelyingPartyId.relyingPartyId((String) values.get(RELYING_PARTY_ID_KEY)),
                UserId.userId((String) values.get(ID_KEY)),
                FidoUserHandle.userHandleFromBase64Url((String) values.get(HANDLE_KEY))
        );
    }

}
