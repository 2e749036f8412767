/*
 * Turns one joined row into domain parts: principal columns into a client builder, and the stored
 * PEM into a ClientCertificate.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.certificate;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.security.certificate.CertificateIO;
import com.taldezo.iam.techclient.auth.domain.model.certificate.LoginClientCertificateTechClientImpl;
import com.taldezo.iam.techclient.auth.domain.model.certificate.LoginClientCertificateTechClientImpl.LoginClientCertificateTechClientImplBuilder;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;

import org.jooq.Record;

import static com.taldezo.iam.database.infrastructure.generated.schema.tables.ClientCertCredentialTable.CLIENT_CERT_CREDENTIAL;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable.PRINCIPAL;
import static com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory.techClientId;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.recordToLockInfo;

final class PersistencyToClientCertClientMapper {

	private PersistencyToClientCertClientMapper() {
	}

	/**
	 * Reads only principal columns, so every row of the same principal gives equal values here.
	 */
	public static LoginClientCertificateTechClientImplBuilder mapToClientBuilder(Record dbRecord) {
		LoginClientCertificateTechClientImplBuilder clientCertTechClientBuilder = LoginClientCertificateTechClientImpl.builder()
				.id(techClientId(dbRecord.get(PRINCIPAL.ID)))
				.displayName(dbRecord.get(PRINCIPAL.DISPLAY_NAME))
				.description(dbRecord.get(PRINCIPAL.DESCRIPTION))
				.label(dbRecord.get(PRINCIPAL.LABEL));

		// lockInfo is set only when recordToLockInfo finds lock data in the row; otherwise the
		// builder is left without it.
		recordToLockInfo(dbRecord).ifPresent(clientCertTechClientBuilder::lockInfo);
		return clientCertTechClientBuilder;
	}

	/**
	 * Only the CERTIFICATE column is read; the serial, names, dates and fingerprint stored beside
	 * it are not consulted, so the certificate comes entirely from the PEM.
	 */
	public static ClientCertificate mapToClientCertificate(Record dbRecord) {
		return ClientCertificate.of(readCertificate(dbRecord.get(CLIENT_CERT_CREDENTIAL.CERTIFICATE)));
	}

	private static X509Certificate readCertificate(String pemCertificate) {
		try {
			return CertificateIO.certificateFromPemString(pemCertificate);
		} catch (CertificateException | ParseException e) {
			// Checked parse errors become the unchecked FailureException, which lets this mapper
			// run inside stream collectors.
			throw new FailureException(e);
		}
	}
}
