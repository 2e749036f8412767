/*
 * Wires the request-scoped ResolveTechClientService and what it needs from the app config's
 * repository section. That section becomes TechClientRepositorySettings, which in turn feeds the
 * jOOQ configuration and the named HMAC and AES-GCM encryption built from the storage encryption
 * keys. Only the service and the settings are exposed; the view repository, JooqConfig, encryption
 * and raw repository config stay private to this module.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.factory;

import com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig;
import com.taldezo.iam.apipolicyservice.application.service.ResolveTechClientService;
import com.taldezo.iam.apipolicyservice.application.service.ResolveTechClientServiceImpl;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientViewRepository;
import com.taldezo.iam.apipolicyservice.infrastructure.repository.ApiPolicyServiceTechClientViewRepositoryImpl;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.domain.model.jwt.JwtSecret;
import com.taldezo.iam.common.domain.service.jwt.JwtHmacAndAesGcmEncryptionImpl;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig;
import com.taldezo.iam.techclient.domain.model.TechClientRepositorySettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.List;

public class ApiPolicyServiceResolveTechClientServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		// The repository stays unexposed, so outside code reaches tech client views only through
		// ResolveTechClientService.
		bind(ApiPolicyServiceTechClientViewRepository.class).to(ApiPolicyServiceTechClientViewRepositoryImpl.class)
				.in(RequestScoped.class);

		bind(ResolveTechClientService.class).to(ResolveTechClientServiceImpl.class).in(RequestScoped.class);
		expose(ResolveTechClientService.class);
	}

	@Provides
	@RequestScoped
	JooqConfig provideJooqConfig(TechClientRepositorySettings settings) {
		// The data source is used twice, as the connection source and as the origin of the
		// database type; the query logging flag and tenant id come from the same settings.
		return new JooqConfig(
				settings.getDataSource(),
				settings.getDataSource().getDbType(),
				null,
				List.of(),
				settings.isLogQueries(),
				settings.getTenantId()
		);
	}

	@Exposed
	@RequestScoped
	@Provides
	TechClientRepositorySettings provideTechClientRepositorySettings(ApiPolicyServiceAppConfig apiPolicyServiceAppConfig) {
		TechClientRepositoryConfig repository = apiPolicyServiceAppConfig.getRepository();
		// Copies data source, query logging, cipher and storage encryption from the repository
		// section and wraps its tenant id string as a TenantId.
		return TechClientRepositorySettings.builder()
				.dataSource(repository.getSqlDataSource())
				.logQueries(repository.isLogQueries())
				.tenantId(TenantId.tenantId(repository.getTenantId()))
				.cipher(repository.getCipher())
				.storageEncryption(repository.getStorageEncryptionConfig())
				.build();
	}

	/**
	 * Keys come from the storage encryption's JWT secret; the result is bound only under the name
	 * API_KEY_SECRET_VALUE_ENCRYPTION, so injection points must carry that name.
	 */
	@RequestScoped
	@Provides
	@Named("API_KEY_SECRET_VALUE_ENCRYPTION")
	JwtHmacAndAesGcmEncryption macAndEncryption(TechClientRepositorySettings repositorySettings) {
		JwtSecret jwtSecret = repositorySettings.getStorageEncryption().getJwtSecret();
		return new JwtHmacAndAesGcmEncryptionImpl(jwtSecret.getJwtKeys());
	}
	
	@RequestScoped
	@Provides
	TechClientRepositoryConfig provideTechClientsConfig(ApiPolicyServiceAppConfig adminapp) {
		// Passes the repository section through the checkNotNull of ServiceConfigurationException
		// with this message before it is injected.
		return ServiceConfigurationException.checkNotNull(adminapp.getRepository(), "Technical clients configuration is required");
	}
}
