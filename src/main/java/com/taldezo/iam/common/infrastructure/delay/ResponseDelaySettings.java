/*
 * Target response duration, plus the condition that selects which responses get padded.
 */
package com.taldezo.iam.common.infrastructure.delay;

import java.time.Duration;

public record ResponseDelaySettings(Duration responseDelay, ResponseDelayCondition condition) {
}
