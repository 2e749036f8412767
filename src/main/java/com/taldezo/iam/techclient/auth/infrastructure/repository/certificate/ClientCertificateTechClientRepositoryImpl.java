/*
 * Persists technical clients that log in with client certificates as one PRINCIPAL row plus one
 * CLIENT_CERT_CREDENTIAL row per certificate, scoped to the tenant from the configuration. Every
 * read starts from findAllClientsWithTenantClause, which inner-joins the two tables with tenant
 * checks on both. The joined rows are streamed into reducers that group them by principal key into
 * domain clients, so a principal with no certificate rows is never returned. Writes run inside
 * jooqTransaction and end by reading the client back by key in that same transaction. Each public
 * method hands its work to Exceptions.wrapException with a FailureException factory carrying a
 * method-specific message.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.certificate;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.infrastructure.db.DbTimestamps;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.common.api.domain.model.certificate.CertificateX500Name;
import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.security.certificate.CertificateIO;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.auth.domain.model.certificate.ClientCertificateTechClient;
import com.taldezo.iam.techclient.auth.domain.service.repository.cert.ClientCertificateTechClientRepository;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.SelectConditionStep;
import org.jooq.Sequence;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.infrastructure.db.DbUtils.assertExactlyOneRecordAffected;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.DatabaseType.ORACLE;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.ClientCertCredentialTable.CLIENT_CERT_CREDENTIAL;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable.PRINCIPAL;
import static com.taldezo.iam.techclient.auth.infrastructure.repository.certificate.ReduceClientCertificateTechClients.reduceToClientCertClients;
import static com.taldezo.iam.techclient.auth.infrastructure.repository.certificate.ReduceClientCertificateTechClients.reduceToSingleClientCertClient;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.CLIENT_NOT_FOUND_EXCEPTION;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.CLIENT_READBACK_EXCEPTION;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.insertPrincipal;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.principalTenantMatches;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.updatePrincipal;
import static java.util.Objects.requireNonNull;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.sequence;

public class ClientCertificateTechClientRepositoryImpl implements ClientCertificateTechClientRepository {
	/**
	 * Each db() call runs jooqProvider(jooqConfig).db() again rather than reusing one stored
	 * context.
	 */
	private final Supplier<DSLContext> provider;
	/**
	 * Present only for an Oracle database; insertPrincipal receives it either way.
	 */
	private final Optional<Sequence<Integer>> principalSequence;
	/**
	 * Passed to every principal query and insert, and compared against
	 * CLIENT_CERT_CREDENTIAL.TENANT_ID in every credential query and delete.
	 */
	private final TenantId tenantId;

	@Inject
	public ClientCertificateTechClientRepositoryImpl(JooqConfig jooqConfig) {
		this.provider = () -> jooqProvider(jooqConfig).db();
		if (jooqConfig.dbType() == ORACLE) {
			this.principalSequence = Optional.of(sequence(name("principal_seq"), SQLDataType.INTEGER));
		} else {
			this.principalSequence = Optional.empty();
		}
		this.tenantId = jooqConfig.tenantId();
	}

	@Override
	public ClientCertificateTechClient insert(ClientCertificateTechClient client) {
		return Exceptions.wrapException(
				() -> jooqTransaction(db()).executeAndReturn(db -> {
					// insertPrincipal returns the integer primary key, which becomes PRINCIPAL_PK
					// on each certificate row and the key for the readback; an empty certificate
					// set makes the next call throw.
					int id = insertPrincipal(principalSequence, tenantId, db, client);
					insertClientCertificates(db, id, tenantId, client.getClientCertificates());

					// The readback goes through the same join as any search, so the returned
					// client has its certificates rebuilt from stored PEM; no match raises
					// CLIENT_READBACK_EXCEPTION.
					return findUniqueInternal(db, id).orElseThrow(() -> CLIENT_READBACK_EXCEPTION);
				}),
				e -> new FailureException("Error inserting client", e));
	}

	@Override
	public Optional<ClientCertificateTechClient> findBy(Identity<TechnicalClient> clientId) {
		return Exceptions.wrapException(
				() -> {
					// Matches the string identity column PRINCIPAL.ID, not the integer
					// PRINCIPAL.PK that inserts and updates use internally.
					String userId = clientId.asString();
					return findCertClientsWhere(db(), PRINCIPAL.ID.eq(userId))
							.collect(reduceToSingleClientCertClient());
				},
				e -> new FailureException("Error while searching for certificate client by ID " + quote(clientId.asString()), e));
	}

	@Override
	public Optional<ClientCertificateTechClient> findBy(ClientCertificate certificate) {
		return Exceptions.wrapException(
				() -> {
					// The condition filters joined rows, so the returned client carries only the
					// certificate rows whose fingerprint matches, not every certificate it owns.
					return findCertClientsWhere(db(), matchingFingerprint(certificate))
							.collect(reduceToSingleClientCertClient());
				},
				e -> new FailureException("Error while searching for certificate client by fingerprint", e));
	}

	@Override
	public Collection<ClientCertificateTechClient> findBy(CertificateX500Name issuer, CertificateX500Name subject) {
		// Converted here for the error message; the query below converts again from the same
		// inputs.
		PersistenceX500Name dbIssuer = PersistenceX500Name.toPersistenceName(issuer);
		PersistenceX500Name dbSubject = PersistenceX500Name.toPersistenceName(subject);

		return Exceptions.wrapException(
				() -> {
					// Both names are compared as RFC 4519 strings, the form
					// insertClientCertificates stores, so a row must match issuer and subject
					// together; each client found holds only its matching certificates.
					Condition whereCondition =
							matchingIssuer(PersistenceX500Name.toPersistenceName(issuer))
							.and(matchingSubject(PersistenceX500Name.toPersistenceName(subject)));

					return findCertClientsWhere(db(), whereCondition)
							.collect(reduceToClientCertClients());
				},
				e -> new FailureException(
						"Error while searching for certificate client with issuer " + dbIssuer.getValue() +
						" and subject " + dbSubject.getValue(), e));
	}

	@Override
	public Collection<ClientCertificateTechClient> findBy(CertificateX500Name subject) {
		PersistenceX500Name dbName = PersistenceX500Name.toPersistenceName(subject);

		return Exceptions.wrapException(
				() -> {
					Condition whereCondition = matchingSubject(dbName);

					// CollectClients keys rows by principal key, so a client with several matching
					// certificates is gathered into one builder rather than several.
					return findCertClientsWhere(db(), whereCondition)
							.collect(reduceToClientCertClients());
				},
				e -> new FailureException("Error while searching for certificate client with subject " + dbName.getValue(), e));
	}

	@Override
	public Collection<ClientCertificateTechClient> findAll() {
		// No extra condition narrows the join, so each client of the tenant comes back with all of
		// its certificates.
		return Exceptions.wrapException(
				() -> findAllClientsWithTenantClause(db()).fetchStream().collect(reduceToClientCertClients()),
				e -> new FailureException("Error while searching for certificate clients", e));
	}

	@Override
	public ClientCertificateTechClient update(ClientCertificateTechClient clientToBeUpdated) {
		return Exceptions.wrapException(
				() -> jooqTransaction(db()).executeAndReturn(db -> {
					String userId = clientToBeUpdated.getId().asString();
					// Loads the rows inside the transaction so the key and the persisted state
					// used for the diff come from one read.
					var clientRecords = findCertClientsWhere(db, PRINCIPAL.ID.eq(userId)).toList();
					if (clientRecords.isEmpty()) {
						throw CLIENT_NOT_FOUND_EXCEPTION;
					}

					// When the ID belongs to one principal every row carries the same key, so the
					// first row's key serves; requireNonNull guards the unboxing.
					int id = requireNonNull(clientRecords.getFirst().get(PRINCIPAL.PK));

					// Rebuilds the stored client from the same rows so it can be diffed against
					// the caller's version.
					ClientCertificateTechClient persistedClient = clientRecords.stream()
							.collect(reduceToSingleClientCertClient())
							.orElseThrow(() -> CLIENT_NOT_FOUND_EXCEPTION);

					updateClientCertificateClient(db, id, clientToBeUpdated, persistedClient);

					// The readback sees both the principal update and the certificate changes made
					// earlier in this transaction.
					return findUniqueInternal(db, id).orElseThrow(() -> CLIENT_READBACK_EXCEPTION);
				}),
				e -> new FailureException("Error updating client", e));
	}

	/**
	 * The tenant is checked for credential rows in the ON clause and for principals in WHERE;
	 * callers append their conditions with and(), which narrows the WHERE clause.
	 */
	private SelectConditionStep<Record> findAllClientsWithTenantClause(DSLContext db) {
		return db
				.select()
				.from(PRINCIPAL)
				.join(CLIENT_CERT_CREDENTIAL)
				.on(CLIENT_CERT_CREDENTIAL.PRINCIPAL_PK.eq(PRINCIPAL.PK))
				.and(clientCertCredentialTenantMatches())
				.where(principalTenantMatches(tenantId));
	}

	/**
	 * Writes only what differs: the principal row when the two clients are unequal by equals, and
	 * certificate rows when the two certificate sets are unequal. updatePrincipal must affect
	 * exactly one row, or assertExactlyOneRecordAffected fails.
	 */
	private void updateClientCertificateClient(DSLContext db, int techClientPk,
											   ClientCertificateTechClient clientToBeUpdated,
											   ClientCertificateTechClient persistedClient) {
		if (!persistedClient.equals(clientToBeUpdated)) {
			int recordsUpdated = updatePrincipal(db, clientToBeUpdated, tenantId);
			assertExactlyOneRecordAffected(recordsUpdated);
		}

		Set<ClientCertificate> memoryCertificates = clientToBeUpdated.getClientCertificates();
		Set<ClientCertificate> persistedCertificates = persistedClient.getClientCertificates();

		if (!persistedCertificates.equals(memoryCertificates)) {
			updateClientCertificates(db, techClientPk, memoryCertificates, persistedCertificates);
		}
	}

	/**
	 * Diffs the sets by ClientCertificate equality, deleting before inserting. Example: persisted
	 * {A, B} and new {B, C} delete A by fingerprint and insert C, leaving B's row untouched. Both
	 * differences are checked for emptiness because insertClientCertificates rejects an empty
	 * collection.
	 */
	private void updateClientCertificates(DSLContext db, int techClientPk,
										  Set<ClientCertificate> memoryCertificates,
										  Set<ClientCertificate> persistedCertificates) {
		var toAdd = Sets.difference(memoryCertificates, persistedCertificates);
		var toDelete = Sets.difference(persistedCertificates, memoryCertificates);

		if (!toDelete.isEmpty()) {
			deleteClientCertificates(db, toDelete);
		}

		if (!toAdd.isEmpty()) {
			insertClientCertificates(db, techClientPk, tenantId, toAdd);
		}
	}

	/**
	 * Builds one multi-row INSERT with a VALUES tuple per certificate and executes it once; each
	 * row gets a fresh random UUID string as ID. Issuer and subject are stored as RFC 4519 strings
	 * so the name searches can compare text, and the full certificate is stored as PEM, which the
	 * mapper parses back on reads.
	 */
	private static void insertClientCertificates(DSLContext db, int techClientPk, TenantId tenantId, Collection<ClientCertificate> certificates) {
		// Refusing an empty collection means a new client needs at least one certificate and an
		// update never issues an empty INSERT.
		if (certificates.isEmpty()) {
			throw new FailureException("A LoginClientCertificateTechnicalClientImpl must have at least one certificate.");
		}

		var insertClientCertificateStep = db
				.insertInto(CLIENT_CERT_CREDENTIAL,
						CLIENT_CERT_CREDENTIAL.ID,
						CLIENT_CERT_CREDENTIAL.PRINCIPAL_PK,
						CLIENT_CERT_CREDENTIAL.SERIAL,
						CLIENT_CERT_CREDENTIAL.ISSUER,
						CLIENT_CERT_CREDENTIAL.SUBJECT,
						CLIENT_CERT_CREDENTIAL.NOT_BEFORE,
						CLIENT_CERT_CREDENTIAL.NOT_AFTER,
						CLIENT_CERT_CREDENTIAL.FINGERPRINT,
						CLIENT_CERT_CREDENTIAL.CERTIFICATE,
						CLIENT_CERT_CREDENTIAL.TENANT_ID);

		for (var clientCert : certificates) {
			String id = UUID.randomUUID().toString();
			// If PEM encoding fails, the exception leaves the loop before execute, so this
			// statement writes none of the rows.
			insertClientCertificateStep = insertClientCertificateStep.values(
					id,
					techClientPk,
					clientCert.getSerial(),
					PersistenceX500Name.toPersistenceName(clientCert.getIssuer()).getValue(),
					PersistenceX500Name.toPersistenceName(clientCert.getSubject()).getValue(),
					DbTimestamps.ofInstant(clientCert.getNotBefore()),
					DbTimestamps.ofInstant(clientCert.getNotAfter()),
					clientCert.getFingerprint(),
					CertificateIO.asPemEncodedString(clientCert.getX509Certificate())
							.orElseThrow(() -> new FailureException("Error while calculating PEM from certificate.")),
					tenantId.tenantId());
		}

		insertClientCertificateStep.execute();
	}

	/**
	 * Rows are matched by fingerprint and tenant only; the principal key is not part of the
	 * condition.
	 */
	private void deleteClientCertificates(DSLContext db, Collection<ClientCertificate> certificates) {
		List<String> fingerPrints = certificates.stream()
				.map(ClientCertificate::getFingerprint)
				.collect(Collectors.toList());

		db.deleteFrom(CLIENT_CERT_CREDENTIAL)
				.where(CLIENT_CERT_CREDENTIAL.FINGERPRINT.in(fingerPrints))
				.and(clientCertCredentialTenantMatches())
				.execute();
	}

	private static Condition matchingSubject(PersistenceX500Name subject) {
		return CLIENT_CERT_CREDENTIAL.SUBJECT.eq(subject.getValue());
	}

	private static Condition matchingIssuer(PersistenceX500Name issuer) {
		return CLIENT_CERT_CREDENTIAL.ISSUER.eq(issuer.getValue());
	}

	private static Condition matchingFingerprint(ClientCertificate certificate) {
		return CLIENT_CERT_CREDENTIAL.FINGERPRINT.eq(certificate.getFingerprint());
	}

	private Condition clientCertCredentialTenantMatches() {
		return CLIENT_CERT_CREDENTIAL.TENANT_ID.eq(tenantId.tenantId());
	}

	/**
	 * Filters on the integer key alone, so the result carries all of the client's certificates.
	 */
	private Optional<ClientCertificateTechClient> findUniqueInternal(DSLContext db, int techClientPk) {
		return findCertClientsWhere(db, PRINCIPAL.PK.eq(techClientPk))
				.collect(reduceToSingleClientCertClient());
	}

	/**
	 * Returns jOOQ's lazy record stream; callers consume it with a reducer or toList.
	 */
	private Stream<Record> findCertClientsWhere(DSLContext db, Condition condition) {
		return findAllClientsWithTenantClause(db)
				.and(condition)
				.fetchStream();
	}

	private DSLContext db() {
		return provider.get();
	}
}
