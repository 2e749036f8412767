/*
 * Accumulates joined principal and certificate rows into a map of one client builder per principal
 * key, so a client whose n certificates span n rows becomes one builder holding n certificates.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.certificate;

import com.taldezo.iam.techclient.auth.domain.model.certificate.LoginClientCertificateTechClientImpl.LoginClientCertificateTechClientImplBuilder;

import java.util.Map;
import java.util.function.BiConsumer;

import org.jooq.Record;

import static com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable.PRINCIPAL;
import static com.taldezo.iam.techclient.auth.infrastructure.repository.certificate.PersistencyToClientCertClientMapper.mapToClientBuilder;
import static com.taldezo.iam.techclient.auth.infrastructure.repository.certificate.PersistencyToClientCertClientMapper.mapToClientCertificate;

final class CollectClients implements
		BiConsumer<Map<Integer, LoginClientCertificateTechClientImplBuilder>, Record> {

	@Override
	public void accept(Map<Integer, LoginClientCertificateTechClientImplBuilder> clientMap, Record dbRecord) {
		// Unboxing into int requires the key column to be non-null.
		int principalId = dbRecord.get(PRINCIPAL.PK);
		LoginClientCertificateTechClientImplBuilder clientBuilder = clientMap.get(principalId);
		// The first row for a key supplies the principal fields; later rows reuse that builder and
		// add only their certificate. Example: rows (7, A), (7, B), (9, C) yield builder 7 with A
		// and B, and builder 9 with C.
		if (clientBuilder == null) {
			clientBuilder = mapToClientBuilder(dbRecord);
		}
		clientBuilder.clientCertificate(mapToClientCertificate(dbRecord));
		clientMap.put(principalId, clientBuilder);
	}
}
