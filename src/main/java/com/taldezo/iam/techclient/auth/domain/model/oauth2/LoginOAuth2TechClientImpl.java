/*
 * Holds one OAuth2 technical client as a mutable Lombok data object built through the generated
 * builder. It carries the identity, display texts, lock state and OAuth2 metadata. lock and unlock
 * replace the lock state in place, and asMutable gives the mutable view of a read-only client.
 */
package com.taldezo.iam.techclient.auth.domain.model.oauth2;

import static java.util.Optional.ofNullable;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadata;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

/**
 *
 * Mutable implementation of an OAuth2 technical client.
 *
 */
@Data
@Builder
public final class LoginOAuth2TechClientImpl implements MutableOAuth2TechClient {

	@NonNull
	private final Identity<TechnicalClient> id;

	private String displayName;

	private String description;

	private String label;

	/**
	 * An empty Optional means unlocked, but the field itself must not be null, so the builder
	 * needs Optional.empty() at least.
	 */
	@NonNull
	private Optional<LockInfo> lockInfo;

	@NonNull
	private OAuth2TechnicalClientMetadata metadata;

	/**
	 * The field is a plain nullable String wrapped on each read, so a missing description reads as
	 * an empty Optional.
	 */
	public Optional<String> getDescription() {
		return ofNullable(description);
	}

	public Optional<String> getLabel() {
		return ofNullable(label);
	}

	/**
	 * Overwrites any earlier lock and stamps the text with the current instant.
	 */
	public void lock(final String informationalText) {
		this.lockInfo = Optional.of(new LockInfo(informationalText, Instant.now()));
	}

	public void unlock() {
		this.lockInfo = Optional.empty();
	}

	/**
	 * Returns the same object cast, so changes reach the caller's client; other implementations
	 * raise FailureException.
	 */
	public static MutableOAuth2TechClient asMutable(final OAuth2TechClient client) {
		if (client instanceof LoginOAuth2TechClientImpl) {
			return (LoginOAuth2TechClientImpl) client;
		} else {
			throw new FailureException("Unsupported implementation of OAuth2TechnicalClient.");
		}
	}

	/**
	 * Always throws, as does demapify below, so this client has no map form.
	 */
	public MapifiedValues mapify() {
		throw new UnsupportedOperationException(LoginOAuth2TechClientImpl.class.getSimpleName()
				+ " cannot be mapified");
	}

	public static LoginOAuth2TechClientImpl demapify(final MapifiedValues mapified) {
		throw new UnsupportedOperationException(LoginOAuth2TechClientImpl.class.getSimpleName()
				+ " cannot be demapified");
	}
}
