/*
 * Plugin-configured factory that wraps certificates and CRLs for the multi-issuer CRL checker,
 * passing its grace period into every CRL wrapper it creates.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Default implementation for the X509 factory.
 */
@SuppressWarnings("UnusedDeclaration")
@Plugin(displayName = "Default X509 Factory Implementation", description = "Default implementation for the X509 factory.")
@NoArgsConstructor
@AllArgsConstructor
@lombok.Builder
public final class X509FactoryConfig implements MultiIssuerCRLChecker.MedusaX509Factory {

	/**
	 * Minutes a CRL stays usable after its next-update time, or after wrapping if it has none,
	 * before X509CRLWrapper.isExpired reports it as expired.
	 */
	@IntegerProperty(
			description = "Defines how long an CRL is valid after a new CRL is available. Duration is in minutes.",
			exampleValues = { 100 },
			optional = true,
			minValue = 1,
			defaultValue = 10
	)
	private int gracePeriodInM;

	@Override
	public MultiIssuerCRLChecker.MedusaX509Certificate createCertificate(X509Certificate cert) {
		// Certificate wrappers take no configuration, so no factory state is used here.
		return new X509CertificateWrapper(cert);
	}

	@Override
	public MultiIssuerCRLChecker.MedusaX509CRL createCRL(X509CRL crl) {
		return new X509CRLWrapper(crl, gracePeriodInM);
	}

}
