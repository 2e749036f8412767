/*
 * Pairs an issued Cronto challenge with the chosen method and the devices it targets; isPush
 * combines both.
 */
package com.taldezo.iam.core.misc.impl.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.NonNull;

@Data
public class CrontoChallengeResult {
    @NonNull
    private final CrontoChallenge challenge;

    @NonNull
    private Optional<CrontoMethod> method;

    @NonNull
    private List<CrontoDeviceToken> devices = Collections.emptyList();

    /**
     * The devices list stays empty until setDevice or setDevices is called.
     */
    public CrontoChallengeResult(CrontoChallenge challenge, Optional<CrontoMethod> method) {
        this.challenge = challenge;
        this.method = method;
    }

    public boolean isPush() {
        // True only when the method is PUSH and at least one device is set; PUSH with no devices
        // gives false.
        return method.isPresent() && CrontoMethod.PUSH == method.get() && !devices.isEmpty();
    }

    public void setDevice(CrontoDeviceToken device) {
        // Replaces any earlier list with an immutable one-element list; List.of rejects a null
        // device.
        this.devices = List.of(device);
    }

    public enum CrontoMethod {
        SCAN_TAN, SCAN_LOGIN, PUSH;

        public boolean isPush() {
            return this == PUSH;
        }

        public boolean isOnlineValidation() {
            // SCAN_LOGIN and PUSH count as online validation, SCAN_TAN does not.
            return this == SCAN_LOGIN || this == PUSH;
        }
    }
}
