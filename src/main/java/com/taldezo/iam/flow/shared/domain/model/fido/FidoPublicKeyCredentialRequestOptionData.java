package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

/**
 * Step result data carrying the options for a FIDO authentication.
 *
 * @param options to the {@code navigator.credentials.get} javascript call
 */
public record FidoPublicKeyCredentialRequestOptionData(FidoPublicKeyCredentialRequestOptions options) implements StepResultData {

    /**
     * The mapified values are exactly those of the request options. demapify relies on
     * FidoPublicKeyCredentialRequestOptions.demapify to reverse them.
     */
    @Override
    public MapifiedValues mapify() {
        return options.mapify();
    }

    public static FidoPublicKeyCredentialRequestOptionData demapify(MapifiedValues values) {
        return new FidoPublicKeyCredentialRequestOptionData(FidoPublicKeyCredentialRequestOptions.demapify(values));
    }
}
