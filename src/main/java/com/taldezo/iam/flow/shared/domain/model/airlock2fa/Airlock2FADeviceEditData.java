/*
 * Immutable input to the display-name validator: target device id and requested name, neither
 * allowed null.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
public class Airlock2FADeviceEditData {

    @NonNull
    Airlock2FADeviceId deviceId;
    @NonNull
    String displayName;

}
