/*
 * Checks a CRL's signature against the public key of its issuer's certificate, which is looked up
 * in a key store by the CRL's issuer name. isValid gets the certificate through
 * findIssuerCertificate and then verifies the CRL with it. A missing issuer, a key store error or
 * a failed verification each logs a message and yields false.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.crypto.KeyStoreUtils;

import lombok.AllArgsConstructor;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

/**
 * Validator that verifies that a CRL is signed by its issuer's certificate from the key store.
 */
@AllArgsConstructor
public class CrlSignatureValidator {
	private static final ELogger LOG = ELoggerFactory.getLogger(CrlSignatureValidator.class);

	/**
	 * Source of issuer certificates; it is only read here.
	 */
	private final KeyStore keyStore;

	public boolean isValid(X509CRL crl) {
		final X500Principal issuerPrincipal = crl.getIssuerX500Principal();

		// The lookup is keyed on the CRL's issuer principal; a key store error also comes back as
		// empty, so both cases share the "not found" branch.
		final Optional<X509Certificate> issuerCert = findIssuerCertificate(issuerPrincipal);
		if (issuerCert.isEmpty()) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "CRL issuer " + LogUtil.quote(issuerPrincipal) + " not found in key store");
			return false;
		}
		// verify throws on a bad signature or an unusable key, so reaching return true means the
		// check passed; any exception, checked or unchecked, becomes false.
		try {
			crl.verify(issuerCert.get().getPublicKey());
		} catch (Exception e) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
					"Error verifying CRL signature for issuer " + LogUtil.quote(issuerPrincipal) + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Turns a KeyStoreException into an empty result so that isValid treats it like a missing
	 * issuer, while logging it at error level with the cause.
	 */
	private Optional<X509Certificate> findIssuerCertificate(X500Principal issuerPrincipal) {
		try {
			return KeyStoreUtils.getX509Certificate(keyStore, issuerPrincipal);
		} catch (KeyStoreException e) {
			LOG.error(EDefaultLogType.GENERIC_LOG_TYPE,
					"Error searching key store for principal " + LogUtil.quote(issuerPrincipal) + ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}
}
