/*
 * Holds a verifiable credential id as a step session value that the flow keeps as a
 * user-session-scoped attribute with a change description. It turns into and back from a one-entry
 * map under the "credentialId" key. Copying goes through that same map round trip.
 */
package com.taldezo.iam.flow.shared.domain.model.ssi;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class VerifiableCredentialStepSession implements StepSession,
        UserSessionScopedFlowAttribute<VerifiableCredentialStepSession>, ChangeDescriptionFlowAttribute<VerifiableCredentialStepSession> {

    /**
     * Key shared by mapify and demapify; renaming it means maps written under the old key no
     * longer yield a credential id.
     */
    private static final String CREDENTIAL_ID_KEY = "credentialId";

    private final String credentialId;

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(CREDENTIAL_ID_KEY, credentialId)
                .build();
    }

    public static VerifiableCredentialStepSession demapify(MapifiedValues values) {
        return new VerifiableCredentialStepSession(values.get(CREDENTIAL_ID_KEY));
    }

    @Override
    public VerifiableCredentialStepSession copyAttribute() {
        // The copy is rebuilt from the mapified form, so it is equal to this instance through the
        // Lombok equals on credentialId.
        return demapify(mapify());
    }

    @Override
    public VerifiableCredentialStepSession mergeWith(VerifiableCredentialStepSession newAttribute) {
        // Merging keeps only the newer attribute, so the earlier credential id is dropped.
        return newAttribute;
    }

    @Override
    public String description() {
        return "Verifiable Credential";
    }
}
