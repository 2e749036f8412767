/*
 * Carries the FIDO credential ID and an optional new display name through a rename flow, and
 * converts them to and from a key/value map. mapify writes the ID as a string and adds the name
 * only when it is non-null; demapify reverses this, so a null name round-trips as an absent key.
 * Merging simply takes the newer attribute.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Flow attribute naming the FIDO credential being renamed and its pending display name. newName
 * may be null.
 */
@Getter
@RequiredArgsConstructor
public final class FidoCredentialDisplayNameChangeFlowAttribute implements
    ChangeDescriptionFlowAttribute<FidoCredentialDisplayNameChangeFlowAttribute> {

    private static final String CREDENTIAL_ID_KEY = "credentialId";
    public static final String NEW_NAME_KEY = "newName";

    private final FidoCredentialId credentialId;
    private final String newName;

    /**
     * Merging keeps only the newer attribute, so every put replaces both the credential ID and the
     * name.
     */
    @Override
    public FidoCredentialDisplayNameChangeFlowAttribute mergeWith(
        FidoCredentialDisplayNameChangeFlowAttribute newAttribute) {
        return newAttribute;
    }

    public String description() {
        return "FIDO Credential Display Name Change";
    }

    public MapifiedValues mapify() {
        // Because a null name adds no key, getOptional in demapify finds nothing and restores null
        // rather than an empty value.
        return MapifiedValuesBuilder.mapifiedValues()
            .put(CREDENTIAL_ID_KEY, credentialId.asString())
            .putIfPresent(NEW_NAME_KEY, Optional.ofNullable(newName))
            .build();
    }

    public static FidoCredentialDisplayNameChangeFlowAttribute demapify(MapifiedValues values) {
        // For example, a map holding only credentialId yields an attribute with that ID and a null
        // newName.
        return new FidoCredentialDisplayNameChangeFlowAttribute(
            FidoCredentialId.credentialId(values.get(CREDENTIAL_ID_KEY)),
            values.<String>getOptional(NEW_NAME_KEY).orElse(null)
        );
    }
}
