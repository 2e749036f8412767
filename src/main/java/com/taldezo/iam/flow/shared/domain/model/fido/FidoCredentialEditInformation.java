/*
 * Carries the pending credential display name, which may be null, as step result data. mapify
 * omits the key for a null name, and demapify turns a missing key back into null, so a null name
 * survives the round trip.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.Value;

@Value
public class FidoCredentialEditInformation implements StepResultData {

    private static final String NAME_KEY = "name";
    @Nullable
    String currentName;

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
            .putIfPresent(NAME_KEY, Optional.ofNullable(currentName))
            .build();
    }

    public static FidoCredentialEditInformation demapify(MapifiedValues values) {
        return new FidoCredentialEditInformation(values.<String>getOptional(NAME_KEY).orElse(null));
    }
}
