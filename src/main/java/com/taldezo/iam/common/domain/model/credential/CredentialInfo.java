/*
 * Immutable holder that pairs a credential with an optional provided username and an optional
 * certificate subject DN, with getters generated by Lombok.
 */
package com.taldezo.iam.common.domain.model.credential;

import com.taldezo.iam.core.misc.authen.credential.Credential;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;

/**
 * Provides information about a credential and the corresponding provided username.
 */
@Getter
public class CredentialInfo {

	@NonNull
	private final Credential credential;
	@NonNull
	private final Optional<String> providedUsername;
	@NonNull
	private final Optional<String> certificateSubjectDn;

	/**
	 * A null credential is rejected by requireNonNull, a null username becomes an empty Optional,
	 * and the subject DN is always left empty here.
	 */
	public CredentialInfo(Credential credential, @Nullable String providedUsername) {
		this.credential = Objects.requireNonNull(credential);
		this.providedUsername = Optional.ofNullable(providedUsername);
		this.certificateSubjectDn = Optional.empty();
	}

	public CredentialInfo(Credential credential) {
		this(credential, null);
	}

	@SuppressFBWarnings
	public CredentialInfo(@NonNull Credential credential, @NonNull Optional<String> providedUsername, @NonNull Optional<String> certificateSubjectDn) {
		this.credential = credential;
		this.providedUsername = providedUsername;
		this.certificateSubjectDn = certificateSubjectDn;
	}

}
