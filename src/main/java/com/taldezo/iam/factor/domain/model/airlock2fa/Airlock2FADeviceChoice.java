/*
 * Immutable option describing one device offered to the user after authentication failed, with its
 * description and preselection flag.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;

import lombok.NonNull;
import lombok.Value;

@Value
public class Airlock2FADeviceChoice implements AuthenticationFailed.ChoiceToken {
    /**
     * The choice ID is the unwrapped device ID, so two choices for the same device share an ID.
     */
    public String getId() {
        return device.getId().getId();
    }

    @NonNull
    Airlock2FAAuthDevice device;
    @NonNull
    String desc;
    boolean preSelected;
}
