/*
 * Holds one certificate-authenticated technical client and serves as both its mutable and
 * read-only form, with Lombok supplying builder, accessors, equals, hashCode and toString. The
 * hand-written constructor requires at least one certificate and a non-null id, display name and
 * lock info. It copies the certificate list so that later edits stay within the instance. Static
 * helpers cast a client to this mutable type and wrap its certificates as ClientCertificates
 * views, which the services pass to interceptors.
 */
package com.taldezo.iam.techclient.auth.domain.model.certificate;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.certificate.ClientCertificates;
import com.taldezo.iam.techclient.api.domain.model.certificate.MutableClientCertificates;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

import static java.util.Objects.requireNonNull;

/**
 * Standard implementation for LoginServer mutable and immutable client certificate technical clients.
 */
@Builder(toBuilder = true)
@EqualsAndHashCode(doNotUseGetters = true)
@ToString
@Getter
@Setter
public final class LoginClientCertificateTechClientImpl implements MutableClientCertificateTechClient {

	@NonNull
	private final Identity<TechnicalClient> id;

	private String displayName;

	/**
	 * Optional.
	 */
	private String description;

	/**
	 * Optional.
	 */
	private String label;

	@NonNull
	private Optional<LockInfo> lockInfo;

	/**
	 * Kept as a list, and equals and hashCode read this field directly, so order and duplicates
	 * count there, while getClientCertificates reduces it to a set.
	 */
	@Singular
	private List<ClientCertificate> clientCertificates;

	public Optional<String> getDescription() {
		return Optional.ofNullable(description);
	}

	public Optional<String> getLabel() {
		return Optional.ofNullable(label);
	}

	private LoginClientCertificateTechClientImpl(
			Identity<TechnicalClient> id,
			String displayName,
			String description,
			String label,
			Optional<LockInfo> lockInfo,
			List<ClientCertificate> clientCertificates) {
		// This check runs before the null checks, so building without certificates fails with
		// FailureException even when other fields are also missing.
		if (clientCertificates.isEmpty()) {
			throw new FailureException("A LoginClientCertificateTechnicalClientImpl must have at least one client certificate.");
		}
		this.id = requireNonNull(id);
		this.displayName = requireNonNull(displayName);
		this.description = description;
		this.label = label;
		this.lockInfo = requireNonNull(lockInfo);
		// The copy into an ArrayList is needed because the @Singular builder produces a list that
		// cannot be modified, and addCertificate, removeCertificate and removeAllCertificates all
		// change this list.
		this.clientCertificates = new ArrayList<>(clientCertificates);
	}

	public Set<ClientCertificate> getClientCertificates() {
		// Returns a new set on each call, and duplicates collapse: a list [A, A, B] yields {A, B}.
		return Set.copyOf(clientCertificates);
	}

	public void addCertificate(ClientCertificate certificate) {
		clientCertificates.add(certificate);
	}

	public void removeCertificate(ClientCertificate certificate) {
		// List.remove drops only the first equal element, so with [A, A, B], removing A still
		// leaves A in getClientCertificates.
		clientCertificates.remove(certificate);
	}

	public void lock(String reason) {
		lockInfo = Optional.of(new LockInfo(reason, Instant.now()));
	}

	public void unlock() {
		lockInfo = Optional.empty();
	}

	public void removeAllCertificates() {
		clientCertificates.clear();
	}

	public static MutableClientCertificateTechClient asMutable(ClientCertificateTechClient certificateTechClient) {
		// Returns the same object, not a copy, so changes made through the result show in the
		// caller's instance.
		if (certificateTechClient instanceof LoginClientCertificateTechClientImpl mutableCertificateTechClient) {
			return mutableCertificateTechClient;
		} else {
			throw new FailureException("Unsupported implementation of ClientCertificateTechnicalClient.");
		}
	}

	/**
	 * Equality and hash use the client's certificate set, so this view equals any
	 * ClientCertificates with the same certificates, including one from immutableCertificatesFor.
	 */
	public static MutableClientCertificates mutableCertificatesFor(MutableClientCertificateTechClient client) {
		return new MutableClientCertificates() {

			public void clear() {
				client.removeAllCertificates();
			}

			public void remove(ClientCertificate clientCertificate) {
				client.removeCertificate(clientCertificate);
			}

			public void add(ClientCertificate clientCertificate) {
				client.addCertificate(clientCertificate);
			}

			@Override
			public Set<ClientCertificate> getClientCertificates() {
				return client.getClientCertificates();
			}

			@Override
			public int hashCode() {
				return client.getClientCertificates().hashCode();
			}

			@Override
			public boolean equals(Object obj) {
				if (obj instanceof ClientCertificates clientCertificates) {
					return client.getClientCertificates().equals(clientCertificates.getClientCertificates());
				}
				return false;
			}
		};
	}

	public static ClientCertificates immutableCertificatesFor(ClientCertificateTechClient client) {
		return new ClientCertificates() {
			@Override
			public Set<ClientCertificate> getClientCertificates() {
				// Reads the client on every call rather than taking a snapshot, and the wrapper
				// blocks changes through the returned set.
				return Collections.unmodifiableSet(client.getClientCertificates());
			}

			@Override
			public int hashCode() {
				return client.getClientCertificates().hashCode();
			}

			@Override
			public boolean equals(Object obj) {
				if (obj instanceof ClientCertificates clientCertificates) {
					return client.getClientCertificates().equals(clientCertificates.getClientCertificates());
				}
				return false;
			}
		};
	}

	/**
	 * Implementing Supplier lets the builder be passed wherever a client supplier is expected, and
	 * each get() builds a new instance.
	 */
	public static class LoginClientCertificateTechClientImplBuilder implements Supplier<ClientCertificateTechClient> {

		// clients are unlocked unless a lock info is given
		private Optional<LockInfo> lockInfo = Optional.empty();

		public LoginClientCertificateTechClientImplBuilder lockInfo(LockInfo lockInformation) {
			// Optional.of throws NullPointerException on null. The Optional overload below accepts
			// any value, so a null passed there fails only at requireNonNull in the constructor.
			lockInfo = Optional.of(lockInformation);
			return this;
		}

		public LoginClientCertificateTechClientImplBuilder lockInfo(Optional<LockInfo> lockInformation) {
			lockInfo = lockInformation;
			return this;
		}

		@Override
		public ClientCertificateTechClient get() {
			return build();
		}
	}

}
