/*
 * Immutable input for creating an API key; an unset locked flag stays false, so the key starts
 * unlocked.
 */
package com.taldezo.iam.techclient.admin.application.service;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

/**
 * The attributes an administrator gives a new API key; all may be absent.
 */
@Value
@Builder
public class ApiKeyAttributes {

	String description;
	Instant validFrom;
	Instant validTo;
	boolean locked;
}
