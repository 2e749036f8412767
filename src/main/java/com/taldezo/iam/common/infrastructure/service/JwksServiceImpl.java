/*
 * Collects verification keys from registered registries into one cached JSON Web Key set. reload
 * asks each registry for its certificates, converts them through JWKSetExtractor, merges and
 * deduplicates the keys, and stores the parsed result. jsonWebKeySet builds the cache on first
 * use.
 */
package com.taldezo.iam.common.infrastructure.service;

import com.taldezo.iam.common.application.service.JwksService;
import com.taldezo.iam.common.domain.model.jwk.JsonWebKeySet;
import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.service.JwksPublicKeyRegistry;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class JwksServiceImpl implements JwksService {

	private static final ELogger LOG = ELoggerFactory.getLogger(JwksServiceImpl.class);

	/**
	 * Identity-based, so each registry instance is tracked separately even if its equals treats
	 * two instances as the same.
	 */
	private final Set<JwksPublicKeyRegistry> registries =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private JsonWebKeySet cache;

	@Override
	public void register(JwksPublicKeyRegistry registry) {
		registries.add(registry);
	}

	@Override
	public void deregister(JwksPublicKeyRegistry registry) {
		registries.remove(registry);
	}

	@Override
	public void reload() {
		// Serializes the merged set with public keys only and parses it back. If parsing yields
		// nothing, orElseThrow fails the reload and the previous cache stays in place.
		cache = JsonWebKeySet.fromJson(new JWKSet(loadKeys()).toString(true)).orElseThrow();
	}

	private List<JWK> loadKeys() {
		return registries.stream()
				.map(JwksServiceImpl::safelyGetSigningCertificates)
				.map(JWKSetExtractor::new)
				.map(JwksServiceImpl::safelyGetJwkSet)
				.filter(Objects::nonNull)
				.map(JWKSet::getKeys)
				.flatMap(List::stream)
				.distinct()
				.toList();
	}

	/**
	 * A registry that throws contributes no certificates instead of breaking the reload for the
	 * others.
	 */
	private static List<SignatureVerificationInformation> safelyGetSigningCertificates(
			JwksPublicKeyRegistry registry) {
		try {
			return registry.getSigningCertificatesForJwks();
		} catch (Exception e) {
			LOG.info("Failed to get signing certificate for jwks", e);
			return List.of();
		}
	}

	/**
	 * Returns null when conversion fails, for example on an unsupported key type. loadKeys filters
	 * the null out, so one bad certificate drops only that registry's keys.
	 */
	private static JWKSet safelyGetJwkSet(JWKSetExtractor extractor) {
		try {
			return extractor.getJwkSet();
		} catch (Exception e) {
			LOG.info("Error retrieving keys from registry: " + e.getMessage());
			return null;
		}
	}

	@Override
	public JsonWebKeySet jsonWebKeySet() {
		if (cache == null) {
			reload();
		}
		return cache;
	}

}
