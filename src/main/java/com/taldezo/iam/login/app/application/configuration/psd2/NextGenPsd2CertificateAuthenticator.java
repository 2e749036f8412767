/*
 * Authenticates a client by its certificate: the subject's organization identifier becomes the
 * username, and the certificate is linked to a stored technical client. That client is found by
 * certificate, then by subject DN, or else created. authenticate drives the flow: extract the
 * certificate, derive the username, load or register the client, reject locked clients, attach an
 * unseen certificate, then run the inherited certificate checks and turn the certificate's payment
 * service roles into granted roles. All persistence goes through the service field.
 * initClientRepository builds it after configuration activation, so that must run (or the builder
 * must supply a service) before authenticate is called.
 */
package com.taldezo.iam.login.app.application.configuration.psd2;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.certificate.CertificateX500Name;
import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.common.api.domain.model.certificate.OrganizationIdentifier;
import com.taldezo.iam.common.api.domain.service.Interceptor;
import com.taldezo.iam.common.infrastructure.interceptor.InterceptorManager;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedCertificate;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.login.api.domain.model.psd2.Psd2PaymentServiceProviderRole;
import com.taldezo.iam.oauth2.domain.service.psd2.Psd2CertificateRoleExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.techclient.api.application.configuration.TechnicalClientInterceptorConfig;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig;
import com.taldezo.iam.techclient.auth.application.service.certificate.ClientCertTechClientService;
import com.taldezo.iam.techclient.auth.domain.model.certificate.ClientCertificateTechClient;
import com.taldezo.iam.techclient.auth.domain.model.certificate.LoginClientCertificateTechClientImpl;
import com.taldezo.iam.techclient.auth.domain.model.certificate.MutableClientCertificateTechClient;
import com.taldezo.iam.techclient.auth.domain.service.repository.cert.ClientCertificateTechClientRepository;
import com.taldezo.iam.techclient.auth.infrastructure.repository.certificate.ClientCertificateTechClientRepositoryImpl;
import com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

/**
 * Validity-period and status checks come from the parent; this class adds client persistence and
 * role extraction on top of them.
 */
@Plugin(description = "Certificate authenticator for PSD2 QWACs (Qualified Website Authentication Certificates)."
		+ "<p>If the certificate passes all of the configured validity checks, the resulting authenticated technical user "
		+ "will contain the following elements from the certificate:"
		+ "<ul>"
		+ "<li>The subject DN's organizationIdentifier (oid 2.5.4.97 according to <a href=\"https://www.itu.int/itu-t/recommendations/rec.aspx?rec=X.520\" target=\"_blank\">ITU-T Recommendations X.520</a>) as the username.</li>"
		+ "<li>The payment service roles contained in the QCStatement (RFC 3739) with ID \"0.4.0.19495.2\" as granted user roles. The roles can be one of: "
		+ "<em>PSP_AS</em>, <em>PSP_PI</em>, <em>PSP_AI</em> or <em>PSP_IC</em>.</li>"
		+ "</ul>"
		+ "</p>"
		+ "<p>Technical clients are inserted into the configured persistence."
		+ " A technical client is identified by the certificate's subject DN and will have the organizationIdentifier as display name."
		+ " A TPP therefore can have multiple technical clients.</p>"
		+ "<p>This plugin must not be used in other locations than in a HTTP Request Authentication (using Airlock Gateway One-Shot Flow). </p>"
		+ "", displayName = "NextGenPSD2 Certificate Authenticator")
@PluginLicenseRestriction(moduleAffiliation = "PSD2NextGen")
@Groups(groupSequence = {
		"Basic Settings"
},
		openGroups = {
				"Basic Settings"
		})
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class NextGenPsd2CertificateAuthenticator extends Psd2CertificateAuthenticator {

	private static final ELogger LOG = ELoggerFactory.getLogger(NextGenPsd2CertificateAuthenticator.class);

	// Required; its jooqConfig() backs the repository that initClientRepository builds.
	@Getter
	@PluginProperty(description = "The technical client repository to implicitly register technical clients.", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private TechClientRepositoryConfig clientRepository;

	// Each entry's logic is handed to the service through the InterceptorManager created in
	// initClientRepository.
	@Getter
	@PluginListProperty(
			displayName = "Technical Client Interceptors",
			description = "Defines interceptors that get notified upon changes on technical clients.",
			optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private List<TechnicalClientInterceptorConfig> interceptors;

	/**
	 * Set by {@link #initClientRepository()} after configuration activation.
	 */
	@Getter
	private ClientCertTechClientService service;

	// With @Singular the builder collects certStatusCheckers and interceptors one element at a
	// time and always yields a non-null list. Passing a service here lets the instance work
	// without initClientRepository.
	@Builder
	private NextGenPsd2CertificateAuthenticator(TechClientRepositoryConfig clientRepository,
			ClientCertTechClientService service, boolean checkValidityPeriod,
			@Singular List<CertificateStatusChecker> certStatusCheckers,
			@Singular List<TechnicalClientInterceptorConfig> interceptors) {
		super(checkValidityPeriod, certStatusCheckers);
		this.clientRepository = clientRepository;
		this.service = service;
		this.interceptors = interceptors;
	}

	@Override
	public AuthenticationResult authenticate(@Nullable AuthenticationSession session, Credential credential) throws AuthenticatorException {
		// Throws AuthenticatorException when the credential is not a certificate credential.
		X509Certificate certificate = extractCertificate(credential);
		Optional<OrganizationIdentifier> organizationId = extractOrganizationId(certificate);
		// Without an organization identifier there is no username, so the attempt fails before any
		// persistence lookup.
		if (organizationId.isEmpty()) {
			LOG.info("Error extracting the subject's organization identifier from the certificate.");
			return newAuthenticationFailure(AuthenticationFailedCertificate.INVALID_CONTENT);
		}

		String username = organizationId.get().getValue();
		ClientCertificate clientCertificate = ClientCertificate.of(certificate);
		// load looks up an existing client, and a new one is registered and inserted only when
		// load returns empty. The mutable wrapper lets addPossibleNewCertificate extend the
		// client's certificate list.
		MutableClientCertificateTechClient client = LoginClientCertificateTechClientImpl.asMutable(load(clientCertificate)
				.orElseGet(() -> register(clientCertificate, username)));
		// The lock is checked before the certificate checks, so a locked client gets USER_LOCKED
		// even if its certificate would fail validation; the lock is also written to the audit
		// log.
		if (client.getLockInfo().isPresent()) {
			logClientLocked(client.getId());
			return AuthenticationFailed.USER_LOCKED.createResult();
		}
		addPossibleNewCertificate(client, clientCertificate);

		// The username is added to the context data whether the result is a success or a failure.
		AuthenticationResult result = validateCertificateAndExtractRoles(certificate, username);
		result.addValueToContextData("PROVIDED_USERNAME", username);
		return result;
	}

	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.NEXT_GEN_PSD2_CERTIFICATE_AUTHENTICATOR;
	}

	// The new client gets a random UUID as id, the organization identifier as display name and the
	// presented certificate as its only certificate. It is inserted through the service before
	// being returned.
	private ClientCertificateTechClient register(ClientCertificate clientCertificate, String clientDisplayName) {
		Identity<TechnicalClient> id = TechClientIdentityFactory.techClientId(UUID.randomUUID().toString());
		ClientCertificateTechClient newClient = LoginClientCertificateTechClientImpl.builder()
				.id(id)
				.displayName(clientDisplayName)
				.clientCertificate(clientCertificate)
				.build();
		LOG.info("Inserting new client " + LogUtil.quote(id) + " with display name " + LogUtil.quote(clientDisplayName) +
				" and certificate " + LogUtil.quote(clientCertificate.getFingerprint()) + " into persistence.");
		service.insert(newClient);
		return newClient;
	}

	private void addPossibleNewCertificate(MutableClientCertificateTechClient client,
			ClientCertificate clientCertificate) {
		// Matching is by fingerprint only, so presenting a known certificate again causes no
		// write. For example, a client holding [A] that presents B ends with [A, B] after one
		// service.update call.
		if (!hasCertificate(client, clientCertificate)) {
			LOG.info("Adding new certificate " + LogUtil.quote(clientCertificate.getFingerprint()) + " to client "
					+ LogUtil.quote(client.getId()) + ".");
			client.addCertificate(clientCertificate);
			service.update(client);
		}
	}

	// True if any stored certificate has the same fingerprint; an empty certificate list gives
	// false.
	private static boolean hasCertificate(ClientCertificateTechClient client, ClientCertificate clientCertificate) {
		return client.getClientCertificates().stream()
				.map(ClientCertificate::getFingerprint)
				.anyMatch(clientCertificate.getFingerprint()::equals);
	}

	// Two-step lookup: first by the exact certificate, then by the certificate's subject DN. A new
	// certificate with the same subject therefore maps to the existing client. Returns empty when
	// neither finds a client, which makes authenticate register one.
	private Optional<ClientCertificateTechClient> load(ClientCertificate clientCertificate) throws AuthenticatorException {
		Optional<ClientCertificateTechClient> client = service.findByCertificate(clientCertificate);

		if (client.isPresent()) {
			return client;
		}

		X500Principal subjectX500Principal = clientCertificate.getX509Certificate().getSubjectX500Principal();
		Collection<ClientCertificateTechClient> clientsWithSameSubject = service.findBySubject(new CertificateX500Name(subjectX500Principal));
		// Must run before findFirst: with several matches findFirst would silently pick one of
		// them, so the ambiguity is raised as an exception instead.
		verifyIntegrity(subjectX500Principal, clientsWithSameSubject);

		return clientsWithSameSubject.stream().findFirst();
	}

	private void verifyIntegrity(X500Principal subjectX500Principal, Collection<ClientCertificateTechClient> clientsWithSameSubject) throws AuthenticatorException {
		if (clientsWithSameSubject.size() > 1) {
			// The message lists the client ids, skipping null ids, joined as "[id1,id2]".
			throw new AuthenticatorException("PSD2 client persistence constraint violated: Multiple clients with the same subject dn found in persistence. Subject: "
					+ subjectX500Principal + "\nClients (id): " + clientsWithSameSubject.stream()
					.flatMap(c -> Optional.ofNullable(c.getId()).stream())
					.map(Identity::asString)
					.collect(Collectors.joining(",", "[", "]")));
		}
	}

	private void logClientLocked(Identity<TechnicalClient> id) {
		AuditLogger.log(LogTypes.USER_LOCKED_SAT, String.format("Technical client '%s' is locked and cannot be authenticated.", id.asString()));
	}

	// checkCertificate, inherited from the parent, returns null when all configured checks pass,
	// and otherwise the failure to return. A role-extraction error becomes an INVALID_CONTENT
	// failure rather than an exception.
	private AuthenticationResult validateCertificateAndExtractRoles(X509Certificate certificate, String username) throws AuthenticatorException {
		AuthenticationFailed failure = checkCertificate(certificate, username);
		if (failure != null) {
			return failure;
		} else {
			try {
				return newAuthenticationSuccess(new AuthenteeImpl(username, extractRoleNames(certificate)));
			} catch (Psd2CertificateRoleExtractor.Psd2CertificateRoleExtractorException e) {
				LOG.info("Error extracting roles from certificate: " + e.getMessage());
				return newAuthenticationFailure(AuthenticationFailedCertificate.INVALID_CONTENT);
			}
		}
	}

	// Maps each role found in the certificate to its name, in the order the extractor returns
	// them.
	private static String[] extractRoleNames(X509Certificate certificate) throws Psd2CertificateRoleExtractor.Psd2CertificateRoleExtractorException {
		return Psd2CertificateRoleExtractor.extract(certificate).stream()
				.map(Psd2PaymentServiceProviderRole::getName)
				.toArray(String[]::new);
	}

	// Builds the service that load, register and addPossibleNewCertificate depend on. Running it
	// again replaces the previous service instance.
	@AfterConfigActivation
	void initClientRepository() {
		ClientCertificateTechClientRepository interceptedRepository = new ClientCertificateTechClientRepositoryImpl(clientRepository.jooqConfig());
		InterceptorManager interceptorManager = new InterceptorManager(toLogic(interceptors));
		service = new ClientCertTechClientService(interceptedRepository, interceptorManager);
	}

	// Keeps the configured order of the interceptors; an empty list yields a manager with no
	// interceptors.
	private List<Interceptor> toLogic(List<TechnicalClientInterceptorConfig> interceptorConfigs) {
		return interceptorConfigs.stream()
				.map(TechnicalClientInterceptorConfig::getLogic)
				.collect(Collectors.toList());
	}
}
