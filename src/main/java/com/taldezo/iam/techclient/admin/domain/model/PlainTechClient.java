/*
 * Mutable model of a technical client in which optional texts are kept as nullable fields but
 * handed out as Optionals. Locking is the presence of a LockInfo: lock sets one with the current
 * time, unlock clears it. Final fields (id, creation date, subscription and key ids) get no Lombok
 * setters, so they change only through toBuilder.
 */
package com.taldezo.iam.techclient.admin.domain.model;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.techclient.api.domain.model.MutableTechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.Singular;
import lombok.ToString;

/**
 * A technical client as the Adminapp sees it: the principal with the ids of its subscription and
 * API keys, whatever else (OAuth2 metadata, certificates) it carries.
 */
@Builder(toBuilder = true)
@Getter
@Setter
@EqualsAndHashCode
@ToString
public final class PlainTechClient implements MutableTechnicalClient {

	@NonNull
	private final Identity<TechnicalClient> id;
	/**
	 * Lombok rejects a null display name both in build() and in the setter.
	 */
	@NonNull
	private String displayName;
	private String description;
	private String label;
	/**
	 * Set by the repository when the client is stored; null before.
	 */
	private final Instant creationDate;
	/**
	 * Without this default a builder that never calls lockInfo would leave the field null and
	 * isLocked would throw.
	 */
	@Builder.Default
	private Optional<LockInfo> lockInfo = Optional.empty();
	private final Identity<Subscription> subscriptionId;
	@Singular
	private final Set<Identity<ApiKey>> apiKeyIds;

	@Override
	public Optional<String> getDescription() {
		return Optional.ofNullable(description);
	}

	@Override
	public Optional<String> getLabel() {
		return Optional.ofNullable(label);
	}

	public Optional<Identity<Subscription>> getSubscriptionId() {
		return Optional.ofNullable(subscriptionId);
	}

	public boolean isLocked() {
		return lockInfo.isPresent();
	}

	/**
	 * True only for a locked client whose lock reason equals the given one.
	 */
	public boolean isLockedWithReason(String reason) {
		// Example: after lock("expired"), "expired" gives true and "other" false; an unlocked
		// client always gives false. Objects.equals lets a null reason match a lock made with
		// null.
		return lockInfo.map(lock -> Objects.equals(lock.getLockReason(), reason)).orElse(false);
	}

	@Override
	public void lock(String reason) {
		// Locking again replaces the old reason and timestamp.
		lockInfo = Optional.of(new LockInfo(reason, Instant.now()));
	}

	@Override
	public void unlock() {
		lockInfo = Optional.empty();
	}

	/**
	 * Lets the builder be passed wherever a client supplier is expected.
	 */
	public static class PlainTechClientBuilder implements Supplier<PlainTechClient> {

		@Override
		public PlainTechClient get() {
			return build();
		}
	}
}
