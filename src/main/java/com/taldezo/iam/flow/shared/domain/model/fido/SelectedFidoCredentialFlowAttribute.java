/*
 * Flow attribute recording which FIDO credential was selected, kept as its credential id. A merge
 * keeps the newer value, and the id is persisted as a string under "credentialId".
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class SelectedFidoCredentialFlowAttribute
        implements ChangeDescriptionFlowAttribute<SelectedFidoCredentialFlowAttribute> {

    private static final String CREDENTIAL_ID_KEY = "credentialId";

    private final FidoCredentialId credentialId;

    @Override
    public SelectedFidoCredentialFlowAttribute mergeWith(final SelectedFidoCredentialFlowAttribute newAttribute) {
        return newAttribute;
    }

    public String description() {
        return "Selected FIDO Credential";
    }

    public MapifiedValues mapify() {
        // The id is written as plain text via asString; demapify rebuilds it with
        // FidoCredentialId.credentialId, so the two must stay inverse.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(CREDENTIAL_ID_KEY, credentialId.asString())
                .build();
    }

    public static SelectedFidoCredentialFlowAttribute demapify(final MapifiedValues values) {
        return new SelectedFidoCredentialFlowAttribute(FidoCredentialId.credentialId(values.get(CREDENTIAL_ID_KEY)));
    }
}
