/*
 * Converts a CertificateX500Name to and from a MapifiedValues map that holds its encoded bytes as
 * a Base64 string under one shared key, so the two methods must agree on that key.
 */
package com.taldezo.iam.techclientreg.impl.domain.model.request;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.certificate.CertificateX500Name;

import java.util.Base64;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public final class CertificateX500NameMapificationUtil {

	private static final String ENCODED_KEY = "encoded";

	public static MapifiedValues mapifyCertificateX500Name(CertificateX500Name name) {
		return new MapifiedValues(
				Map.of(ENCODED_KEY, Base64.getEncoder().encodeToString(name.getEncoded())));
	}

	/**
	 * Base64 decoding is passed as the converter for the stored string, and the resulting bytes
	 * become an X500Principal.
	 */
	public static CertificateX500Name demapifyCertificateX500Name(MapifiedValues values) {
		return new CertificateX500Name(new X500Principal(
				values.<String, byte[]>simpleValue(
						ENCODED_KEY,
						Base64.getDecoder()::decode)));
	}
}
