/*
 * Wraps FIDO credential creation options as step result data, delegating conversion to and from
 * mapified values entirely to the options type.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialCreationOptions;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

/**
 * Step result data carrying the options for a FIDO registration.
 *
 * @param options options to serialize/store
 */
public record FidoPublicKeyCredentialCreationOptionData(FidoPublicKeyCredentialCreationOptions options) implements StepResultData {

    @Override
    public MapifiedValues mapify() {
        // Returns the options' own map unchanged, so nothing is added beyond what the options
        // write.
        return options.mapify();
    }

    /**
     * Inverse of mapify: the values must be in the form written by the options' mapify.
     */
    public static FidoPublicKeyCredentialCreationOptionData demapify(MapifiedValues values) {
        return new FidoPublicKeyCredentialCreationOptionData(FidoPublicKeyCredentialCreationOptions.demapify(values));
    }
}
