/*
 * Admin-facing operations on a user's certificates: it parses PEM text into X.509 certificates and
 * hands reads, deletes, adds and updates to CertificateRepository. A parsing failure is logged and
 * turned into an empty Optional. validateCertificate reports that case as an error on the pem
 * field, while add and update reject it with ViolationException. Adds and updates also write an
 * entry to the signing logger.
 */
package com.taldezo.iam.admin.application.service.certificate;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.model.certificate.Certificate;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.security.certificate.CertificateIO;

import jakarta.inject.Inject;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.List;
import java.util.Optional;

public class CertificateService {

	private static final ELogger LOG = ELoggerFactory.getLogger(CertificateService.class);

	private final CurrentAdministrator administrator;
	private final CertificateRepository repository;
	private final SigningLogger logger;

	@Inject
	public CertificateService(CurrentAdministrator administrator, CertificateRepository repository,
			SigningLogger adminLogger) {
		this.administrator = administrator;
		this.repository = repository;
		logger = adminLogger;
	}

	public List<Certificate> getAll(UserId root) {
		return repository.getAll(root);
	}

	public void delete(UserId root, String certificateId) {
		repository.delete(root, certificateId);
	}

	public ValidationResult validateCertificate(String pem) {
		Optional<Certificate> certificate = toCertificate(pem);
		if (certificate.isPresent()) {
			return ValidationResult.valid();
		} else {
			return ValidationResult.singleError("pem", GenericError.INVALID_VALUE);
		}
	}

	/**
	 * The current administrator's name is stored as the creator, and the log entry is written only
	 * once the repository call returns.
	 */
	public Certificate add(UserId root, String pem) {
		Certificate certificate = ViolationException.checkPresent(toCertificate(pem),
				"The provided certificate is not valid.");
		certificate = repository.add(root, administrator.getName(), certificate);
		logger.log("A new certificate was added for user \"%s\"", root);
		return certificate;
	}

	/**
	 * The PEM is parsed before the lookup, so malformed input is rejected without touching the
	 * store; an unknown ID then fails in getById.
	 */
	public Certificate update(UserId root, String id, String pem) {
		X509Certificate x509Certificate = ViolationException.checkPresent(toX509Certificate(pem),
				"The provided certificate is not valid.");
		Certificate certificate = repository.getById(root, id);
		certificate.setX509Certificate(x509Certificate);

		certificate = repository.save(certificate);
		logger.log("Certificate with ID \"%s\" was updated for user \"%s\"", id, root);
		return certificate;
	}

	private Optional<Certificate> toCertificate(String pem) {
		return toX509Certificate(pem).map(Certificate::new);
	}

	/**
	 * Any CertificateException or ParseException is logged at info level with only its message and
	 * yields an empty Optional instead of propagating.
	 */
	private Optional<X509Certificate> toX509Certificate(String pem) {
		try {
			return Optional.of(CertificateIO.certificateFromPemString(pem));
		} catch (CertificateException | ParseException ex) {
			LOG.info("Error decoding certificate from PEM string: " + ex.getMessage());
			return Optional.empty();
		}
	}

}
