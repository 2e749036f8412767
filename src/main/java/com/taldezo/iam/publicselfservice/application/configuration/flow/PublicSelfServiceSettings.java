/*
 * Holds two immutable public self-service limits: a maximum number of failed attempts and an
 * optional maximum number of unlocks.
 */
package com.taldezo.iam.publicselfservice.application.configuration.flow;

import lombok.AllArgsConstructor;
import lombok.Value;

import java.util.Optional;

/**
 * Public Self-service specific settings.
 */
@Value
@AllArgsConstructor
public class PublicSelfServiceSettings {
	private final int maxFailedAttempts;
	private final Optional<Integer> maxNumberUnlocks;
}
