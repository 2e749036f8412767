/*
 * Keeps X.509 certificates per user as certificate-type tokens in a TokenDataProvider and converts
 * between those tokens and Certificate objects. Reads build a filter on token type and a single
 * user, fetch the matching tokens and map each one through CertificateToken into a Certificate; ID
 * lookups narrow that filter further. Writes go through saveInternal, which copies the X.509
 * certificate onto a new or existing token, stores it and rebuilds the result from the token.
 * Store failures surface as StoreFailureException.
 */
package com.taldezo.iam.admin.application.service.certificate;

import com.taldezo.iam.admin.domain.model.certificate.Certificate;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.core.misc.impl.token.CertificateToken;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class CertificateRepository {

	private final TokenDataProvider tokenDataProvider;
	private final SigningLogger signingLogger;

	@Inject
	public CertificateRepository(TokenDataProvider tokenDataProvider, SigningLogger signingLogger) {
		this.tokenDataProvider = tokenDataProvider;
		this.signingLogger = signingLogger;
	}

	public List<Certificate> getAll(UserId root) {
		return toCertificates(filterByUser(root));
	}

	public Certificate getById(UserId root, String id) {
		return findById(root, id).orElseThrow(() -> new EntityNotFoundException(
				String.format("No certificate with ID '%s' found for user '%s'", id, root)));
	}

	/**
	 * The ID filter sits on top of the user filter, so another user's certificate is not found.
	 * Zero matches give an empty Optional, and two or more throw EntityNotUniqueException.
	 */
	public Optional<Certificate> findById(UserId root, String id) {
		TokenDataProvider.TokenFilter filter = filterByUser(root).filterTokenId(id);
		List<Certificate> certs = toCertificates(filter);
		if (certs.isEmpty()) {
			return Optional.empty();
		}
		if (certs.size() > 1) {
			throw new EntityNotUniqueException(
					String.format("Certificate with ID '%s' for user '%s' is not unique", id, root));
		}
		return Optional.of(certs.getFirst());
	}

	/**
	 * The lookup runs first, so a missing ID fails with EntityNotFoundException before anything is
	 * removed; the signing log entry is written only after a successful removal.
	 */
	public void delete(UserId root, String id) {
		Certificate cert = getById(root, id);
		try {
			tokenDataProvider.removeToken(cert.getId().asString());
			signingLogger.log("Deleted certificate with ID '%s' of user '%s'", id, root);
		} catch (PersisterException ex) {
			throw new StoreFailureException(this, ex);
		}
	}

	/**
	 * The new token is assigned to the user and the creator before the certificate is copied onto
	 * it and stored.
	 */
	public Certificate add(UserId root, String creator, Certificate certificate) {
		CertificateToken token = newToken();
		token.getDelegate().assign(root.getValue(), creator);
		return saveInternal(certificate, token);
	}

	/**
	 * The token is looked up only by the certificate's ID, without a user filter.
	 */
	public Certificate save(Certificate certificate) {
		CertificateToken token = getToken(certificate.getId().asString());
		return saveInternal(certificate, token);
	}

	/**
	 * Serial number, subject, issuer and import date in the result come from the stored token, not
	 * from the passed Certificate.
	 */
	private Certificate saveInternal(Certificate certificate, CertificateToken token) {
		token.setCertificate(certificate.getCertificate().orElse(null));
		save(token);
		return tokenToCertificate(token);
	}

	private Certificate tokenToCertificate(CertificateToken token) {
		return Certificate.builder().id(DefaultStringIdentity.identity(token.getId(), Certificate.class))
				.serialNumber(token.getSerialId()).certificate(getCertificateOf(token).orElse(null))
				.importedAt(token.getGenerationDate()).subject(token.getSubjectDn())
				.subjectAlternativeNames(Collections.singletonList(token.getSubjectAlternativeName()))
				.issuer(token.getIssuerDn()).build();
	}

	/**
	 * A stored certificate that fails to decode yields an empty Optional, so the token still maps
	 * to a Certificate, just without its X.509 part.
	 */
	private Optional<X509Certificate> getCertificateOf(CertificateToken token) {
		try {
			return Optional.ofNullable(token.getCertificate());
		} catch (CertificateException ex) {
			return Optional.empty();
		}
	}

	private CertificateToken newToken() {
		try {
			return new CertificateToken(tokenDataProvider.createNewToken(KnownTokenTypes.CERTIFICATE.name()));
		} catch (PersisterException ex) {
			throw new StoreFailureException(this, ex);
		}
	}

	/**
	 * NotFoundException is handled before PersisterException so that a missing token is reported
	 * as an absent entity, not as a store failure.
	 */
	private CertificateToken getToken(String id) {
		try {
			return new CertificateToken(tokenDataProvider.getToken(id));
		} catch (NotFoundException ex) {
			throw new EntityNotFoundException(ex);
		} catch (PersisterException ex) {
			throw new StoreFailureException(this, ex);
		}
	}

	private void save(CertificateToken token) {
		try {
			tokenDataProvider.updateToken(token.getDelegate());
		} catch (PersisterException ex) {
			throw new StoreFailureException(this, ex);
		}
	}

	/**
	 * A NotFoundException from the provider counts as no matches and gives an empty list.
	 */
	private List<Certificate> toCertificates(TokenDataProvider.TokenFilter filter) {
		try {
			return tokenDataProvider.get(filter).stream().map(CertificateToken::new).map(this::tokenToCertificate)
					.collect(Collectors.toList());
		} catch (NotFoundException ex) {
			return Collections.emptyList();
		} catch (PersisterException ex) {
			throw new StoreFailureException(this, ex);
		}
	}

	private TokenDataProvider.TokenFilter filterByUser(UserId root) {
		return new TokenDataProvider.TokenFilter().filterType(KnownTokenTypes.CERTIFICATE.getId())
				.filterSingleUser(root.getValue());
	}

}
