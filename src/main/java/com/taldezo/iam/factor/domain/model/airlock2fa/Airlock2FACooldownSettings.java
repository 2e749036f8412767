/*
 * Pairs an optional cooldown duration with a flag; cooldownConfiguredAndRespected is true only
 * when both hold.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import java.time.Duration;
import java.util.Optional;

public record Airlock2FACooldownSettings(Optional<Duration> cooldownPeriod, boolean respectCooldownPeriod) {

    public boolean cooldownConfiguredAndRespected() {

        return cooldownPeriod.isPresent() && respectCooldownPeriod;

    }

}
