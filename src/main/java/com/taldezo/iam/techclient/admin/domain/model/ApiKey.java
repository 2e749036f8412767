/*
 * One API key of a technical client; it has no id field of its own, so its identity always follows
 * the secret's fingerprint. The secret and creation date are final and fixed at build time;
 * description, validity and lock flag change through the Lombok setters. Lombok equality covers
 * every field, including the mutable ones.
 */
package com.taldezo.iam.techclient.admin.domain.model;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecret;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * An API key of a technical client. Its id is the fingerprint part of its secret.
 */
@Builder(toBuilder = true)
@Getter
@Setter
@EqualsAndHashCode
@ToString(exclude = "apiKeySecret")
public final class ApiKey implements Entity<ApiKey> {

	@NonNull
	private final ApiKeySecret apiKeySecret;
	private String description;
	private final Instant creationDate;
	private Instant validFrom;
	private Instant validTo;
	private boolean locked;

	@Override
	public Identity<ApiKey> getId() {
		// Recomputed on each call from the fingerprint, so two keys with the same secret share one
		// id.
		return apiKeyId(apiKeySecret.getFingerprint().asString());
	}

	/**
	 * The whole secret as the caller presents it: value, then ".", then fingerprint.
	 */
	public String getSecret() {
		return apiKeySecret.asString();
	}

	public static Identity<ApiKey> apiKeyId(String id) {
		return DefaultStringIdentity.identity(id, ApiKey.class);
	}
}
