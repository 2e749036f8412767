/*
 * Supplies the two collectors the repository passes to Stream.collect. Both group rows with
 * CollectClients and differ only in how the grouped builders are finished: SupplySingleInstance
 * for lookups returning Optional, SupplyInstances for searches returning a Collection.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.certificate;

import com.taldezo.iam.techclient.auth.domain.model.certificate.ClientCertificateTechClient;
import com.taldezo.iam.techclient.auth.domain.model.certificate.LoginClientCertificateTechClientImpl.LoginClientCertificateTechClientImplBuilder;
import com.taldezo.iam.techclient.infrastructure.repository.ReduceClients;
import com.taldezo.iam.techclient.infrastructure.repository.SupplyInstances;
import com.taldezo.iam.techclient.infrastructure.repository.SupplySingleInstance;

import java.util.Collection;
import java.util.Optional;

final class ReduceClientCertificateTechClients {

	private ReduceClientCertificateTechClients() {
	}

	public static ReduceClients<LoginClientCertificateTechClientImplBuilder, Optional<ClientCertificateTechClient>>
	reduceToSingleClientCertClient() {
		// A new CollectClients and supplier are created on every call, so separate collections
		// share no instances.
		return new ReduceClients<>(new CollectClients(), new SupplySingleInstance());
	}

	public static ReduceClients<LoginClientCertificateTechClientImplBuilder, Collection<ClientCertificateTechClient>>
	reduceToClientCertClients() {
		return new ReduceClients<>(new CollectClients(), new SupplyInstances());
	}
}
