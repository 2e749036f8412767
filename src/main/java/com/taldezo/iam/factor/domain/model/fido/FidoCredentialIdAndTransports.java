/*
 * Pairs a public key credential id with its transport names and converts them to and from
 * MapifiedValues. The id is stored in base64url form and the transports as a collection of plain
 * strings.
 */
package com.taldezo.iam.factor.domain.model.fido;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId.publicKeyCredentialId;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;

import java.util.Set;

public record FidoCredentialIdAndTransports(FidoPublicKeyCredentialId publicKeyCredentialId,
                                            Set<String> transports) implements Mapifiable {
    private static final String CREDENTIAL_ID_KEY = "credentialId";
    private static final String TRANSPORTS_KEY = "transports";

    @Override
    public MapifiedValues mapify() {
        // The identity mapper t -> t is enough because the transports are already strings.
        return mapifiedValues().put(CREDENTIAL_ID_KEY, publicKeyCredentialId.base64Url())
                               .put(TRANSPORTS_KEY, mapifyCollection(transports, t -> t))
                               .build();
    }

    /**
     * The id is rebuilt from its base64url text, and the transports are read back as a Set, so any
     * repeated entries collapse into one.
     */
    public static FidoCredentialIdAndTransports demapify(MapifiedValues values) {
        String base64CredentialKeyId = values.get(CREDENTIAL_ID_KEY);
        Set<String> transports = values.getSet(TRANSPORTS_KEY);
        return new FidoCredentialIdAndTransports(
                FidoPublicKeyCredentialId.publicKeyCredentialId(base64CredentialKeyId),
                transports);
    }

}
