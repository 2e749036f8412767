/*
 * Pairs a Futurae user-device record with its hardware-token record. The constructor checks that
 * both are non-null, that the device's type is exactly "hwtoken", and that both carry equal
 * hardware token ids. It throws NullPointerException or IllegalArgumentException otherwise. Lombok
 * @Value with fluent accessors provides userDevice(), hardwareToken() and value-based equality.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeHardwareToken;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeUserDevice;

import java.util.Objects;

import lombok.Value;
import lombok.experimental.Accessors;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.Objects.requireNonNull;

@Value
@Accessors(fluent = true)
public class FuturaeHardwareDevice {

    private final FuturaeUserDevice userDevice;
    private final FuturaeHardwareToken hardwareToken;

    public FuturaeHardwareDevice(final FuturaeUserDevice userDevice, final FuturaeHardwareToken hardwareToken) {
        this.userDevice = requireNonNull(userDevice);
        this.hardwareToken = requireNonNull(hardwareToken);
        checkArgument("hwtoken".equals(userDevice.getType()), "Expected user device of type hwtoken, but was: %s", userDevice.getType());
        // Objects.equals treats two null token ids as a match, so this check only rejects ids that
        // differ.
        checkArgument(Objects.equals(userDevice.getHardwareTokenId(), hardwareToken.getHardwareTokenId()),
                "User device record does not match hardware token record");
    }
}
