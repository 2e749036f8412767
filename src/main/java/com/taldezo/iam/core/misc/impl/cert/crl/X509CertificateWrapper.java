/*
 * Wraps an X509Certificate for the multi-issuer CRL checker and extracts the CRL download URLs
 * from its CRL distribution points extension. crlList reads the raw extension, unwraps and decodes
 * it into distribution points, and keeps only URI entries inside full-name distribution point
 * names. A missing extension, a parse failure or an unsupported name kind contributes no URLs
 * instead of raising an error.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public final class X509CertificateWrapper implements MultiIssuerCRLChecker.MedusaX509Certificate {

	private static final ELogger LOG = ELoggerFactory.getLogger(X509CertificateWrapper.class);
	private final X509Certificate cert;

	public X509CertificateWrapper(X509Certificate cert) {
		this.cert = Preconditions.checkNotNull(cert);
	}

	@Override
	public List<String> crlList() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Determine CRL entries for certificate " + cert.getSubjectX500Principal());
		}
		// The value comes back still wrapped in a DER OCTET STRING, which readExtension removes
		// before the distribution points are decoded.
		byte[] crldata = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (crldata == null) {
			LOG.debug("Certificate does not have CRL distribution point extension");
			return Collections.emptyList();
		}

		List<String> crlURLs = new ArrayList<>();
		for (DistributionPoint point : getCRLDistributionPoints(crldata)) {
			crlURLs.addAll(getCRLUrlsOfDistributionPoint(point.getDistributionPoint()));
		}
		LOG.debug("Determined the following CRL URLs" + crlURLs);
		// Returns an unmodifiable copy so callers cannot alter the collected list.
		return List.copyOf(crlURLs);
	}

	private List<String> getCRLUrlsOfDistributionPoint(DistributionPointName pointName) {
		// Names relative to the CRL issuer carry no URL of their own and are skipped.
		if (pointName.getType() != DistributionPointName.FULL_NAME) {
			LOG.debug("Certificate has unsupported distribution point name " + pointName);
			return Collections.emptyList();
		}
		// Example: a full name holding two URIs and one DNS name yields just the two URIs, in
		// their encoded order.
		return Arrays.stream(GeneralNames.getInstance(pointName.getName()).getNames())
				.flatMap(url -> getCRLUrlsFromGeneralName(url).stream())
				.toList();
	}

	private List<String> getCRLUrlsFromGeneralName(GeneralName name) {
		// Only URI general names hold a CRL location; other kinds such as directory or DNS names
		// are dropped.
		if (name.getTagNo() != GeneralName.uniformResourceIdentifier) {
			LOG.debug("Certificate has unsupported general name " + name);
			return Collections.emptyList();
		}
		String url = ASN1IA5String.getInstance(name.getName()).getString();
		return List.of(url);
	}

	private DistributionPoint[] getCRLDistributionPoints(byte[] crldata) {
		Optional<ASN1Primitive> extension = readExtension(crldata);
		if (extension.isEmpty()) {
			// A parse failure degrades to no distribution points, so crlList ends up returning an
			// empty list.
			return new DistributionPoint[]{};
		} else {
			CRLDistPoint distPoints = CRLDistPoint.getInstance(extension.get());
			return distPoints.getDistributionPoints();
		}

	}

	@SuppressWarnings("UnnecessaryCodeBlock")
	// unwraps the encoded extension value; empty if it cannot be parsed
	private Optional<ASN1Primitive> readExtension(byte[] crldata) {
		try {
			return Optional.ofNullable(JcaX509ExtensionUtils.parseExtensionValue(crldata));
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	@Override
	public X509Certificate toX509Cert() {
		return cert;
	}

}
